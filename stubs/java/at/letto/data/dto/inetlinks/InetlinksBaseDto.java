// Stand-in for the data service's DTO InetlinksBaseDto: only the fields the edit service uses.
package at.letto.data.dto.inetlinks;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class InetlinksBaseDto {
    private int id;
    private String name;
    private String url;
}
