// Stand-in for the data service's DTO ActivityDto: only the fields the edit service uses.
package at.letto.data.dto.activity;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class ActivityDto {
    private int id;
    private int idLk;
    private int idActivitytype;
    private String name;
    private boolean visible;
    private String html;
    private Integer idInetlink;
}
