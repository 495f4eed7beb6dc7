// Stand-in for the edit service's DTO IsolateFrageDto: only the fields the edit service uses.
package at.letto.edit.dto.testquestion;

import at.letto.data.dto.tests.TestFrageDto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class IsolateFrageDto {
    private int idTest;
    private List<TestFrageDto> testfragen;
}
