/*
 * Loads the question list of a category from the data service and fills in the readable competence
 * text for each competence entry of those questions. The competence texts come from the curriculum
 * service in one batch request, keyed by theme id. If that request fails, the error is printed and
 * the list is returned without the competence texts being set.
 */
package at.letto.lettoedit.service;

import at.letto.data.dto.question.list.QuestionKompetenzDTO;
import at.letto.data.dto.question.list.QuestionListDTO;
import at.letto.lehrplan.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuestionListService {
    @Autowired
    MicroServiceConfiguration microServiceConfiguration;
    @Autowired
    CategoryService categoryService;


    /**
     * The idTests argument is passed through unchanged to the data service. The resulting list is
     * then changed in place by setKompetenzen before it is returned.
     */
    public List<QuestionListDTO> loadQuestionsInCategory(int idCateg, int idTests, LettoToken token){
        List<QuestionListDTO> ret = DtoAndMsg.get(microServiceConfiguration.getDataService(token).question.loadQuestionsInCategory(idCateg, idTests));
        // jetzt die Kompetenzen zu den Themen der Fragen bestimmen
        setKompetenzen(ret);
        return ret;
    }

    /**
     * für die Themen in den Fragen die Kompetenzen nachladen
     * @param qlist
     */
    public void setKompetenzen(List<QuestionListDTO> qlist) {
        // Flattens the competence entries of all questions into one list, so the later loop can
        // update every entry no matter which question holds it.
        List<QuestionKompetenzDTO> komp = qlist.stream().map(q -> q.getKompetenzen()).flatMap(Collection::stream).collect(Collectors.toList());
        // jetzt die komp bestimmen
        Set<Integer> idsThema = komp.stream().map( k -> k.getIdThema() ).collect(Collectors.toSet());
        // diese Themen nachladen
        if(idsThema.size() > 0) {
            try {
                // The merge function keeps the first of two themes that share an id, so duplicate
                // ids in the reply do not make toMap throw.
                Map<Integer, KompetenzSchulstufeDto> themen = microServiceConfiguration.getLehrplanService().loadKompetenzen(new Vector<>(idsThema)).getThemen().stream().collect(Collectors.toMap(t -> t.getId(), t -> t,(t1, t2) -> t1));
                // Kompetenz überschreiben
                komp.forEach(k -> {k.setKompetenz("");
                    if (themen.get(k.getIdThema()) != null) k.setKompetenz(themen.get(k.getIdThema()).getKompetenz());
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
