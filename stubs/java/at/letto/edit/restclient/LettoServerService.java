// Stand-in for the REST client of the school's main server: asks it to drop cached copies of tests and questions.
// The stand-in records each request per school and logs it.
package at.letto.edit.restclient;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LettoServerService {

    private static final Logger log = LoggerFactory.getLogger(LettoServerService.class);

    private static final Map<String, List<String>> drops = new ConcurrentHashMap<>();

    private final String school;

    public LettoServerService(String school) {
        this.school = school;
    }

    /** idTest -1: alle Tests */
    public void clearTestCache(int idTest, String token) {
        drop("test " + idTest);
    }

    public void clearQuestionCache(int idQuestion, String token) {
        drop("question " + idQuestion);
    }

    private void drop(String what) {
        drops.computeIfAbsent(school, s -> new Vector<>()).add(what);
        log.info("main server of school {}: drop cached {}", school, what);
    }

    /** the cache drops asked for so far, e.g. "test 1", "question 3" */
    public static List<String> drops(String school) {
        return drops.getOrDefault(school, List.of());
    }
}
