/*
 * Service layer between the editor and the data service for single questions: loading, saving,
 * inserting, cloning, moving and deleting them. Licensed questions are kept encrypted.
 * loadQuestion decrypts them with a key from the global or the user licence, and saveQuestion
 * re-encrypts them before storing, but only for users named in the licence. Every save path passes
 * the data service's reply through the private saveQuestion, which clears the cached tests that
 * the reply lists. The public saveQuestion also clears the caches of the tests that use the
 * question and the LETTO server's question cache. The question counts of the affected CategoryDTOs
 * from CategoryService are adjusted by hand after insert, clone, move and delete.
 */
package at.letto.lettoedit.service;

import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.config.GlobalConfigDto;
import at.letto.data.dto.config.UserConfigDto;
import at.letto.data.dto.enums.RECHT;
import at.letto.data.dto.question.AnswerDTO;
import at.letto.data.dto.question.KompetenzSubquestionDTO;
import at.letto.data.dto.question.MoodleTextDTO;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.dto.question.QuestionTextHistoryDTO;
import at.letto.data.dto.question.SubQuestionDTO;
import at.letto.data.dto.question.list.QuestionCommentDTO;
import at.letto.data.dto.question.list.QuestionUsedInTestsDTO;
import at.letto.data.dto.question.list.ReturnSaveQuestionDto;
import at.letto.data.dto.question.list.SaveQuestionDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.restclient.LettoServerService;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.lettoedit.service.testservice.TestsService;
import at.letto.security.LettoToken;
import at.letto.tools.Cmd;
import at.letto.tools.ENCRYPT;
import at.letto.tools.LicenseKey;
import at.letto.tools.enums.IconType;
import at.letto.tools.enums.QuestionType;
import at.letto.tools.enums.SQMODE;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class QuestionService {
    @Autowired
    private ConfigService configService;
    @Autowired
    private CategoryService categoryService;
    @Autowired
    private RechteService rechteService;
    @Autowired
    private MicroServiceConfiguration microServiceConfiguration;
    @Autowired
    private TestsService testsService;

    /**
     * Prefix added to the maxima code and the question text before they are encrypted, and checked
     * again after decryption. A decrypted value without this prefix means the key was wrong.
     */
    private static final String encryptSecret="encryptedQuestion";

    /**
     * Encrypts the maxima code and the question text in place with the given key. It then sets the
     * licence key to "name;" followed by the prefix and the md5 value of the encrypted text.
     * loadQuestion later splits this licence key on ";" and uses the name part to find the
     * decryption key.
     */
    public void encryt(QuestionDTO q, String name, String key) {
        q.setMaxima(ENCRYPT.enc(encryptSecret+q.getMaxima(), key));

        String txt = ENCRYPT.enc(encryptSecret+q.getQuestionText().getText(), key);
        String md5 = encryptSecret+ENCRYPT.md5falsch(txt);
        q.getQuestionText().setText(txt);
        q.setLicenceKey(name+";"+md5);
    }


    /**
     * entschlüssle eine Frage
     * @param q zu entschlüsselnde Frage
     * @param key Schlüssel
     * @return true, wenn erfolgreich
     */
    private boolean decryptQuestion(QuestionDTO q, String key) {
        // Set by any failed prefix check and by any exception, so a wrong key gives false rather
        // than garbled text.
        boolean decryptError = false;
        // ist sie verschlüsselt??
        if (q.getLicenceKey() != null && !q.getLicenceKey().isEmpty()) {
            // A null key is replaced by an empty string, so decryption is still attempted and
            // fails through the prefix check rather than with a null key.
            if (key==null) key = "";

            String md5 = "";
            // Decryption works on the first Moodle text of the question, so the question must have
            // at least one.
            MoodleTextDTO text = q.getMoodleTexte().get(0);
            String txt = text.getText();
            try {
                // A licence key without ";" makes this index throw, and the catch turns that into
                // a failed decryption.
                md5 = q.getLicenceKey().split(";")[1];

                txt = ENCRYPT.decrypt(txt, key.toCharArray());
                if (txt.startsWith(encryptSecret)) txt = txt.replaceFirst(encryptSecret, "");
                else {
                    decryptError = true;
                }
                q.setMaxima(ENCRYPT.decrypt(q.getMaxima(), key.toCharArray()));
                if (q.getMaxima().startsWith(encryptSecret)) q.setMaxima(q.getMaxima().replaceFirst(encryptSecret, ""));
                else {
                    decryptError = true;
                }
                text.setText(txt);
            } catch (Exception e) {
                decryptError = true;
            }
            // Runs on the success path and on the error path after the licence-key check.
            q.resetChanged();
            return !decryptError;
        }
        // An unencrypted question returns false. loadQuestion only calls this method when the
        // licence key is not empty.
        return false;
    }


    public QuestionDTO loadQuestion(int idQuestion, LettoToken token){
        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        QuestionDTO q = DtoAndMsg.get(data.question.loadQuestion(idQuestion));
        if(q != null) {
            // The name before ";" in the licence key is first looked up in the global "lizenz"
            // config. If that gives no key, the user's own "lizenz" config entry is used instead.
            // A MsgException "question.decryptError" is thrown when neither gives a key or the
            // decryption fails.
            if ( !Cmd.isEmpty(q.getLicenceKey()) ) {
                GlobalConfigDto l = DtoAndMsg.get( data.config.getGlobalConf("lizenz") );
                String param = q.getLicenceKey().split(";")[0];
                LicenseKey license = new LicenseKey(l.getText(), "enfldsgbnlsngdlksdsgm");
                String key = license.getKeyForBeispielsammlung(param);
                if ( Cmd.isEmpty(key)) {
                    // Entschlüsseln über eine Benutzerlizenz
                    try {
                        // Any failure while reading the user licence, such as the user having no
                        // such entry, is reported as the same decrypt error.
                        param = DtoAndMsg.<UserConfigDto>get( data.config.get("lizenz", token.getIdUser()) ).getText();
                        license = new LicenseKey(l.getText(), "enfldsgbnlsngdlksdsgm");
                        key = license.getKeyForBeispielsammlung(param);
                    } catch(Exception e){
                        throw new MsgException("question.decryptError");
                    }
                }
                //  Wirklich nicht lösbar --> hier in der ui auffangen
                if ( Cmd.isEmpty(key))
                    throw new MsgException("question.decryptError");

                // jetzt noch entschlüsseln
                if( ! decryptQuestion(q, key ) )
                    throw new MsgException("question.decryptError");
            }
        }
        return q;
    }

    /**
     * Returns an empty string for every id.
     */
    public String rerenderQuestion(int id, LettoToken token) {
        return "";
    }



    /**
     * Änderung in den Kommentar der Frage speichern
     * @param commentDTO
     * @param token aktuelles Workingset
     * @return gelesene frage
     */
    public QuestionDTO saveQuestionComment(QuestionCommentDTO commentDTO, LettoToken token) {
        // Frage zuerst lesen
        QuestionDTO q = loadQuestion(commentDTO.getIdQuestion(), token);
        // When the loaded question has no comment yet, a new one is created, linked to the
        // question id and attached to the question. Only the message and the icon are copied from
        // the request.
        QuestionCommentDTO c = null;
        if(q != null) {
            if(q.getQuestionComment() != null) {
                c = q.getQuestionComment();
            } else {
                c = new QuestionCommentDTO();
                c.setIdQuestion( q.getId() );
                q.setQuestionComment( c );
            }
            c.setMessage( commentDTO.getMessage() );
            c.setIcon( commentDTO.getIcon() );
        }
        // The save goes straight to the data service with both extra ids set to 0. It does not go
        // through the public saveQuestion, so no history entry is written here.
        SaveQuestionDto save = new SaveQuestionDto(q,0,0);
        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        ReturnSaveQuestionDto ret = DtoAndMsg.get( data.question.saveQuestion( save ) );
        return saveQuestion(ret, token);
    }


    /**
     * Clears the cached tests for every test id that the data service returned with the save, then
     * returns the saved question from that reply.
     */
    private QuestionDTO saveQuestion(ReturnSaveQuestionDto ret, LettoToken token) {
        ret.getIdsTests().forEach( id -> testsService.clearTestCache(id, token));
        return ret.getQuestionDto();
    }

    /**
     * Frage speichern
     * @param saveQuestionDto
     * @param token aktuelles Workingset
     * @return gespeicherte frage
     */
    public QuestionDTO saveQuestion(SaveQuestionDto saveQuestionDto, LettoToken token) {
        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        QuestionDTO q = saveQuestionDto.getQuestionDto();

        // The right to change the question depends on its category. A question without a category
        // (id 0 or less) never has this right.
        boolean changeAllowed = (q.getIdCategory()>0) ? categoryService.checkRecht(q.getIdCategory(), RECHT.AENDERN,"", token): false;

        // Without the change right, a save is only let through when it belongs to a test question
        // (idTestfrage greater than 0). In that case changeAllowed is passed on as false to the
        // data service.
        if (!changeAllowed && saveQuestionDto.getIdTestfrage()<=0) throw new MsgException("err.question.noChangeRights");

        // ist sie verschlüsselt?
        if ( q.getLicenceKey() != null && !q.getLicenceKey().isEmpty() ) {
            try {
                // key prüfen - und Frage verschlüsseln
                GlobalConfigDto l = DtoAndMsg.get( data.config.getGlobalConf("lizenz") );
                String param = q.getLicenceKey().split(";")[0];
                // Only the name part of the licence key is used to look up the licence entry.
                LicenseKey license = new LicenseKey(l.getText(), "enfldsgbnlsngdlksdsgm");
                // Nur wenn der Benutzer im Key eingetragen ist, darf er die Frage verschlüsseln
                String key = q.getLicenceKey().split(";")[0];
                String licInfo = license.getKeyForBeispielsammlung( key );
                if (licInfo==null) key = "";
                // lizenz info pwd:user1|user2
                // erster Teil ist der Schlüssel, zweiter sind die Benutzernamen, für die die Frage freigegeben ist
                String x[] = licInfo.split(":");
                String pwd = x[0];
                boolean allow = false;

                // If the entry has no ":" part, no user is listed, allow stays false and the save
                // is rejected.
                if (x.length>1) {
                    String users[] = x[1].split("\\|");
                    allow = Arrays.stream(users).anyMatch(s -> s.equals(token.getUsername()));
                }

                // ist die Frage für mich frei?
                if (!allow) throw new MsgException("question.encryptError");

                // Frage verschlüsseln
                encryt(q, key, pwd);
            } catch(Exception e){
                // Every failure in this block, including the rejection above, is reported as
                // "question.encryptError", so the question is never stored in its unencrypted form
                // through this path.
                throw new MsgException("question.encryptError");
            }
        }

        // Kompetenz der Category setzen, bestehende Kompetenzen bleiben erhalten
        setKompetenzenToCategory(q,false,token);

        saveQuestionDto.setQuestionDto( q );
        saveQuestionDto.setIdUser( token.getIdUser() );
        saveQuestionDto.setChangeAllowed( changeAllowed );

        // History speichern
        QuestionTextHistoryDTO h = new QuestionTextHistoryDTO(0, q.getId(), q.getQuestionText().getText(), new Date(), token.getVorname()+" "+token.getNachname()+"<br/>"+token.getSchool());
        // The history entry is written before the question itself is saved. For a licensed
        // question, it holds the text as encrypted above.
        data.question.saveHistory(h);

        ReturnSaveQuestionDto ret = DtoAndMsg.get( data.question.saveQuestion( saveQuestionDto ) );
        q = saveQuestion(ret, token);

        // Caches aller dazugehörenden Tests löschen
        List<QuestionUsedInTestsDTO> usedInTests = DtoAndMsg.get(data.question.loadUsedTestsForQuestion( q.getId() ));
        // Besides the test ids returned by the save, the caches of all tests that use the question
        // are cleared. The test named by idTest is also cleared when a test question is being
        // saved.
        usedInTests.forEach(t -> testsService.clearTestCache( t.getIdTest(), token ) );
        if (saveQuestionDto.getIdTestfrage()>0) {
            int idTest = saveQuestionDto.getIdTest();
            testsService.clearTestCache( idTest, token );
        }

        // The LETTO server for the user's school also keeps a cache of this question, which must
        // be cleared so it does not serve the old version.
        LettoServerService lettoService = new LettoServerService(token.getSchool());
        lettoService.clearQuestionCache(q.getId(), token.getToken());

        return q;
    }

    /**
     * QuestionType verändern - die alte frage wird so verändert, dass sie in den neuen Typ
     * vebiegbar ist
     * @param q zu verändernde Frage
     * @param questionType neuer Typ
     */
    public void changeQuestionType(QuestionDTO q, QuestionType questionType) {
        // Leaves the question unchanged when the type is the same.
        if (q.getQuestionType()==questionType) return;
        // Makes sure there are at least six Moodle texts. A question with 2 texts gets 4 more and
        // ends with 6.
        if (questionType!=null) {
            while (q.getMoodleTexte().size() <=5) q.getMoodleTexte().add(new MoodleTextDTO(q));
        }
        if (questionType!=null) switch (questionType) {
            // diese Typen besitzen eine SubQuestion (sind nur CalculateSQ)
            case MoodleCalculated:
            case MoodleCalculated_Multi:
            case MoodleCalculated_Simple:
                if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
                q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
                if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                    AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                    a.setFraction(100.0);
                    q.getSubQuestions().get(0).getAnswers().add(a);
                }
                break;
            // diese Typen besitzen eine Text-SubQuestion und eine Anhang-SubQuestion
            case MoodleEssay:
            case MoodleDescription:
                // Any existing subquestions are removed. The question gets one TEXT subquestion
                // worth full marks and one IMAGE subquestion named "Qimg" with grade 0 for
                // attachments.
                q.getSubQuestions().clear();
                q.getSubQuestions().add(new SubQuestionDTO(q));
                q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
                if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                    AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                    a.setFraction(100.0);
                    q.getSubQuestions().get(0).getAnswers().add(a);
                }
                // Anhang SQ für Bilder, ohne Punkte
                SubQuestionDTO sqImg = new SubQuestionDTO(q, new AnswerDTO[] { new AnswerDTO() });
                sqImg.setMode(SQMODE.IMAGE);
                sqImg.setName("Qimg");
                sqImg.setGrade(0);
                q.getSubQuestions().add( sqImg );
                break;
            // diese Typen erstellen MultiSQ
            case MoodleMatching:
                // All existing subquestions are switched to the matching mode, and one is created
                // if there are none.
                if (q.getSubQuestions().size()==0) q.getSubQuestions().add(new SubQuestionDTO());
                q.getFirstSubquestion().setMode(SQMODE.ZUORDNUNG) ;
                for (SubQuestionDTO sq:q.getSubQuestions()) sq.setMode(SQMODE.ZUORDNUNG);
                break;
            case MoodleMultichoice:
                if (q.getSubQuestions().size()==0) q.getSubQuestions().add(new SubQuestionDTO());
                q.getFirstSubquestion().setMode(SQMODE.MULTICHOICE) ;
                for (SubQuestionDTO sq:q.getSubQuestions()) sq.setMode(SQMODE.MULTICHOICE);
                break;
            // diese Typen besitzen eine SubQuestion
            case MoodleShortAnswer:
                if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
                q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
                if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                    AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                    a.setFraction(100.0);
                    q.getSubQuestions().get(0).getAnswers().add(a);
                }
                break;
            case MoodleNumerical:
                if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
                q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
                if (q.getSubQuestions().get(0).getAnswers().size()<1) {
                    AnswerDTO a = new AnswerDTO(q.getSubQuestions().get(0));
                    a.setFraction(100.0);
                    q.getSubQuestions().get(0).getAnswers().add(a);
                }
                break;
            case MoodleTrueFalse:
                if (q.getSubQuestions().size()<1) q.getSubQuestions().add(new SubQuestionDTO(q));
                q.getSubQuestions().get(0).setMode(SQMODE.MULTICHOICE);
                // Every old answer is removed. The question then gets exactly two answers: "true"
                // with fraction 100 and "false" with fraction 0.
                q.getSubQuestions().get(0).getAnswers().removeAll(q.getSubQuestions().get(0).getAnswers());
                AnswerDTO yes = new AnswerDTO(q.getSubQuestions().get(0));
                AnswerDTO no = new AnswerDTO(q.getSubQuestions().get(0));
                // nur auf richtig im Editor!
                yes.setFraction(100.0);
                yes.setText("true");
                no.setText("false");
                no.setFraction(0.0);
                q.getSubQuestions().get(0).getAnswers().add(yes);
                q.getSubQuestions().get(0).getAnswers().add(no);
                break;
            // Umwandlung in eine Cloze-Frage: erste SQ wird als [Q0] in den Text eingefügt
            case MoodleClozeCalc:
            case MoodleCloze:
                // The conversion depends on the old type, which is still stored at this point
                // because setQuestionType is only called at the end. Each listed old type must
                // already have a first subquestion, or get(0) throws. That subquestion becomes
                // placeholder "[Q0]", which is appended to the text. Its grade is taken from the
                // question points, cut to an int, so 2.5 points give grade 2. For an old type of
                // null, or a type not listed here, only the type is changed.
                if(q.getQuestionType()!=null) {
                    switch (q.getQuestionType()) {
                        case MoodleCalculated:
                        case MoodleCalculated_Multi:
                        case MoodleCalculated_Simple:
                        case MoodleDescription:
                        case MoodleEssay:
                        // Unlike matching, multichoice and true/false below, these types keep the
                        // current mode of the first subquestion.
                        case MoodleRandomsMatch:
                            q.getQuestionText().setText(q.getQuestionText().getText() + "\n[Q0]");
                            q.getSubQuestions().get(0).setName("Q0");
                            q.getSubQuestions().get(0).setGrade((int) q.getPunkte());

                            break;
                        case MoodleMatching:
                        case MoodleTrueFalse:
                        case MoodleMultichoice:
                            q.getSubQuestions().get(0).setMode(SQMODE.MULTICHOICE);
                            q.getQuestionText().setText(q.getQuestionText().getText() + "\n[Q0]");
                            q.getSubQuestions().get(0).setGrade((int) q.getPunkte());
                            q.getSubQuestions().get(0).setName("Q0");
                            break;
                        case MoodleNumerical:
                            q.getQuestionText().setText(q.getQuestionText().getText() + "\n[Q0]");
                            q.getSubQuestions().get(0).setName("Q0");
                            q.getSubQuestions().get(0).setMode(SQMODE.CALCULATED);
                            q.getSubQuestions().get(0).setGrade((int) q.getPunkte());
                            break;
                        case MoodleShortAnswer:
                            q.getSubQuestions().get(0).setMode(SQMODE.TEXT);
                            q.getQuestionText().setText(q.getQuestionText().getText() + "\n[Q0]");
                            q.getSubQuestions().get(0).setGrade((int) q.getPunkte());
                            q.getSubQuestions().get(0).setName("Q0");
                            break;
                        default:
                            break;

                    }
                }
                break;
            default:
                break;
        }
        // The type is set in every case, including a null type. A null type skips all of the
        // adjustments above.
        q.setQuestionType( questionType );
    }


    /**
     * allen Subfragen der übergebenen Frage die Kompetenz der Category der Frage zuordnen.
     * @param q Frage, zu deren Subfragen die Kompetenzen gesetzt werden
     * @param deleteExisting true alles löschen, sonst nur die Kompetenzen mit dieser Category austauschen!
     */
    public void setKompetenzenToCategory(QuestionDTO q, boolean deleteExisting, LettoToken token) {
        // Nothing changes when the question has no category, the category cannot be loaded, or the
        // category has no competence (null or 0 or less).
        if (q.getIdCategory()<=0) return;
        CategoryDTO cat = categoryService.loadCat(token, q.getIdCategory());
        if (cat==null) return;

        if (cat.getIdKompetenz()!=null && cat.getIdKompetenz() > 0) {
            for(SubQuestionDTO sq:q.getSubQuestions()) {
                // With deleteExisting true, all competences are removed. Otherwise only entries
                // with the category's competence id are removed. Either way, one new entry is then
                // added with the category's competence id and level. For example, a subquestion
                // holding competences 4 and 9 in a category with competence 9 ends with 4 and a
                // new 9.
                if (deleteExisting) sq.getKompetenzen().clear();
                else {
                    Iterator<KompetenzSubquestionDTO> iter = sq.getKompetenzen().iterator();
                    while (iter.hasNext()) {
                        KompetenzSubquestionDTO l = iter.next();
                        if (cat.getIdKompetenz().intValue()==l.getIdKompetenz()) iter.remove();
                    }
                }
                KompetenzSubquestionDTO kl = new KompetenzSubquestionDTO(0,sq, cat.getIdKompetenz(),cat.getLevel(),"");
                sq.getKompetenzen().add(kl);
            }
        }
    }


    /**
     * Einfügen einer Frage in die übergebene Category an der übergebenen Position.
     * Q muss bereits vorbereitet sein, bzw sein Fragetyp gesetzt.
     * Hier müssen beim INSERT die Default Standard-Einstellungen eingetragen werden und ev. ein entsprechender
     * Kommentar für die Frage!
     * @param qu Frage zum Einfügen
     * @param pos Position der Frage
     * @param idLinkQuestion wird derzeit nicht verwendet
     * @return eingefügte Frage
     */
    public QuestionDTO insertQuestion(QuestionDTO qu, int pos, int idLinkQuestion, LettoToken token) {
        // The current question count is read before the insert, so it can be set to count + 1
        // afterwards. A failed read leaves it at 0.
        int idCat = qu.getIdCategory();
        qu.setPreCalc( true );
        qu.setSendToParser( true );
        long qAnz = 0;
        try { if (idCat>0) qAnz = categoryService.loadCat(token, idCat).getQuestionsInCategory(); } catch (Exception e) {}

        // Kompetenz der Category der Frage zuordnen
        setKompetenzenToCategory( qu,true,token );
        // The new question takes its unit penalty from the "EH_Fehler" config and the same
        // "Toleranz" config value for every answer of every subquestion. It also gets a comment
        // with an empty message and the PROCESSING icon.
        qu.setUnitPenalty ( configService.loadConf("EH_Fehler", Double.class, token).doubleValue() );
        // gleiche Toleranz für alle
        String tol = configService.loadConf("Toleranz", String.class, token);
        qu.getSubQuestions().forEach( sq -> sq.getAnswers().forEach( a -> a.setTolerance(tol) ) );
        QuestionCommentDTO commentDTO = new QuestionCommentDTO();
        commentDTO.setIcon( IconType.PROCESSING );
        commentDTO.setMessage( "" );
        qu.setQuestionComment( commentDTO );

        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        QuestionDTO q = DtoAndMsg.get( data.question.insertQuestion(new SaveQuestionDto(qu, pos)));

        if (q!=null) {
            // The count is only updated when the insert returned a question and a category id
            // greater than 0 was given. Failures while updating the count are ignored.
            if (idCat>0) {
                try {
                    categoryService.loadCat(token,idCat).setQuestionsInCategory( qAnz + 1 );
                } catch (Exception e) {
                }
            }
        }
        return q;
    }

    public QuestionDTO deleteQuestion(int idQuestion, int idCat, LettoToken token) {
        // This count is read outside any try block, so a failure while loading the category stops
        // the method before the delete request is sent.
        long qAnz = categoryService.loadCat(token, idCat).getQuestionsInCategory();
        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        QuestionDTO qDel = DtoAndMsg.get(data.question.deleteQuestion(idQuestion));
        if(qDel!=null) {
            try {
                categoryService.loadCat(token,idCat).setQuestionsInCategory( qAnz - 1 );
            } catch (Exception e) { }
        }
        return qDel;
    }

    public QuestionDTO cloneQuestion(int idQuestion, int idCat, int pos, LettoToken token) {
        long qAnz = 0;
        try {
            // For idCat of 0 or less, the count stays 0. The update after cloning is still
            // attempted, and any exception there is ignored.
            if (idCat>0)  qAnz = categoryService.loadCat(token,idCat).getQuestionsInCategory();
        } catch (Exception e) {}

        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        QuestionDTO q = DtoAndMsg.get( data.question.cloneQuestion(idQuestion, idCat, pos) );
        if(q!=null)
            try {
                categoryService.loadCat(token,idCat).setQuestionsInCategory(qAnz + 1);
            } catch (Exception e) {}
        return q;
    }

    public QuestionDTO moveQuestion(int idQuestion, int idCat, int pos, LettoToken token) {
        long qAnz = 0;
        try { if (idCat>0) qAnz = categoryService.loadCat(token,idCat).getQuestionsInCategory(); } catch (Exception e) {}
        RestLettoDataService data = microServiceConfiguration.getDataService(token);
        // The question must exist, because its old category is read from it without a null check.
        QuestionDTO q = DtoAndMsg.get(data.question.loadQuestion(idQuestion));
        int idCatAlt = q.getIdCategory();
        q.setIdCategory(idCat);
        SaveQuestionDto s = new SaveQuestionDto(q, pos);
        // The move is stored as an ordinary save with the new category and position. The private
        // saveQuestion then clears the caches of the tests named in the reply.
        ReturnSaveQuestionDto ret = DtoAndMsg.get( data.question.saveQuestion(s) );
        q = saveQuestion(ret, token);
        if(q!=null) {
            try {
                categoryService.loadCat(token,idCat).setQuestionsInCategory(qAnz + 1);
            } catch (Exception e) { }
            // die Frage hat ihre bisherige Category verlassen
            try {
                // The old category loses one question. The new one is set to the count read before
                // the move plus one.
                CategoryDTO alt = categoryService.loadCat(token,idCatAlt);
                alt.setQuestionsInCategory(alt.getQuestionsInCategory() - 1);
            } catch (Exception e) { }
        }
        return q;
    }
}
