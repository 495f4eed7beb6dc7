// Stand-in for the REST client of the school's main server: asks it to drop cached copies of tests and questions.
package at.letto.edit.restclient;

public class LettoServerService {

    private final String school;

    public LettoServerService(String school) {
        this.school = school;
    }

    public void clearTestCache(int idTest, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: LettoServerService.clearTestCache");
    }

    public void clearQuestionCache(int idQuestion, String token) {
        throw new UnsupportedOperationException("stand-in not filled yet: LettoServerService.clearQuestionCache");
    }
}
