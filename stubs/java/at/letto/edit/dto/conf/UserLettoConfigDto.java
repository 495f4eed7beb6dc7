// Stand-in for the edit service's DTO UserLettoConfigDto: only the fields the edit service uses.
package at.letto.edit.dto.conf;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class UserLettoConfigDto {
    private boolean maximaForSave;
    private boolean allowEmptyQuest;
    private boolean showWarningEmptyQuest;
    private boolean showQuestionCountParameter;
    private int questChangeTestSolved;
    private String aiKey;
    private String docInitParameter;
    private String docInitQuestionParameter;
    private String docInitTestParameter;
    private String docEndParameter;
    private String docStartParameter;
    private String docStartQuestionParameter;
    private String docStartTestParameter;
    private String rdpFragen_sty;
    private String exportFormat;
    private String csvTrennzeichen;
    private String csvKomma;
    private boolean csvBlock;
    private boolean darkDesign;
    private String lang;
    private String tokenInfos;
    private int sessionTimeout;
    private String abos;
}
