/*
 * Caches configuration per school and resolves each setting by preferring the current user's own
 * entry over the school-wide global entry. Global and per-user entries are loaded from the
 * school's data service on first access through checkSchule, and a JSON file named in the
 * configFile entry can override global values. Writes go to the data service first and update the
 * caches only after DtoAndMsg.check returns. loadConf and its typed wrappers convert stored text
 * with Jackson. loadUserConf and saveUserConf bundle the editor's settings into one
 * UserLettoConfigDto, and the class also lists schools for login and forwards user and password
 * changes.
 */
package at.letto.lettoedit.service.config;

import at.letto.data.dto.config.GlobalConfigDto;
import at.letto.data.dto.config.UserConfigDto;
import at.letto.data.dto.user.UserDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.edit.dto.conf.AbosDto;
import at.letto.edit.dto.conf.SchoolLoginDto;
import at.letto.edit.dto.conf.UserLettoConfigDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.CategoryService;
import at.letto.lettoedit.service.UserService;
import at.letto.security.LettoToken;
import at.letto.setup.dto.ServiceSchuleDto;
import at.letto.tools.Cmd;
import at.letto.tools.JSON;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ConfigService {
  @Autowired
  MicroServiceConfiguration microServiceConfiguration;
  @Autowired
  UserService userService;

  /**
   * A single flag shared by all schools, set from the licenseGlobal key of whichever school's
   * config file was read last.
   */
  public boolean licenseGlobal = false;
 /**
   * Verwendung der Konfigurationen 1) zuerst wird versucht direkt eine
   * Benutzerkonfiguration zu laden, wennd diese nicht vorhanden ist oder
   * 0-Konfiguration(z.B. um Benutzerkonfigurationen überschreiben zu können)
   * wird die globale Schulkonfiguration verwendet
   */

  /**
   * Globale Konfigurationen je Schule und Name,
   * Benutzerkonfigurationen je Schule, Name und Benutzer-Id
   */
  public ConcurrentHashMap<String, ConcurrentHashMap<String, GlobalConfigDto>> conf = new ConcurrentHashMap<>();
  /**
   * Keyed by school, then config name, then user id.
   */
  public ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, UserConfigDto>>> confUser = new ConcurrentHashMap<>();

  /**
   * Lädt für eine Schule die Konfigurationen
   * @param school
   */
  private void loadConfigForSchule(String school,int idSchule) {
    RestLettoDataService data = microServiceConfiguration.getDataService(school);
    // The empty maps are stored before the ping, so an unreachable data service leaves the school
    // with an empty map and checkSchule retries on the next call.
    conf.put(school, new ConcurrentHashMap<>());
    confUser.put(school, new ConcurrentHashMap<>());
    if (!data.ping()) return;
    data.config.loadAllGlobalConf().getData().forEach(cfg -> {
      // Entries tied to a school (idSchule > 0) overwrite any entry of the same name, while
      // entries without a school are stored only if the name is still free. Example: a general
      // image entry followed by a school image entry ends with the school one, and the reverse
      // order keeps the school one too.
      if (cfg.getIdSchule() != null && cfg.getIdSchule() > 0) {
        conf.get(school).put(cfg.getName(), cfg);
      } else {
        if (!conf.get(school).containsKey(cfg.getName())) {
          conf.get(school).put(cfg.getName(), cfg);
        }
      } });

    // Globale Konfiguration aus Datei
    try {
      // The text of the configFile entry is used as a file path; a missing entry throws here, and
      // the empty catch then skips the whole file step.
      String configFile = conf.get(school).get ("configFile").getText();
      File f = new File(configFile);
      if (f.exists()) {
        Map<String, String> template = new HashMap<>();
        Path path = Paths.get(f.toURI());
        String confContent = Files.readAllLines(path, StandardCharsets.UTF_8).stream().collect(Collectors.joining("\n"));
        Map<String, String> confHash = JSON.jsonToObj(confContent, template.getClass());

        // Each JSON key replaces the text of an existing global entry with that name, and keys
        // with no such entry are ignored. licenseGlobal becomes true only for the exact string
        // "1".
        confHash.keySet().forEach(k -> {
          if (k.equals("licenseGlobal")) {
            licenseGlobal = confHash.get(k).equals( "1");
          } else {
            GlobalConfigDto x = conf.get(school).get (k);
            if (x != null)
              x.setText(confHash.get(k));
          }
        });
      }
    } catch (Exception e) { }

    ConcurrentHashMap<String, ConcurrentHashMap<Integer, UserConfigDto>> uConf = confUser.get(school);
    // User entries are grouped by name and then by user id; a later entry for the same name and
    // user replaces an earlier one.
    data.config.loadAllUserConf().getData().forEach(cfg -> {
      if (!uConf.containsKey(cfg.getName())) {
        uConf.put(cfg.getName(), new ConcurrentHashMap<>());
      }
      uConf.get(cfg.getName()).put(cfg.getIdUser(), cfg);
    });
  }

  private void checkSchule(LettoToken token)
  {
    // Loads when the school is unknown or its map is empty, which also covers a previous load that
    // failed.
    if (!conf.containsKey (token.getSchool()) || conf.get(token.getSchool()).size() == 0) {
      loadConfigForSchule(token.getSchool(),token.getIdSchule());
    }
  }

  /**
   * Used by loadSchulImage and loadSchulen, which have a school name and id but no token.
   */
  public void checkSchule(String school,int idSchule)
  {
    if (!conf.containsKey (school) || conf.get(school).size() == 0) {
      loadConfigForSchule(school,idSchule);
    }
  }

  /**
   * Eine globale Konfiguration setzen (Name muss angegeben sein, Typ für
   * int,boolean,string muss angegeben sein) Falls das Objekt nicht vorhanden
   * ist, wird ein neues Anlegt
   */
  public String setGlobal(GlobalConfigDto c, LettoToken token) {
    checkSchule(token);
    if (c == null)
      throw new MsgException("noGlobalConfigDefined");
    try {
      // If a global entry with that name is cached, its id is copied onto c so that the stored
      // entry with that name is targeted. Otherwise the exception is ignored and c keeps its own
      // id.
      int id = conf.get(token.getSchool()).get (c.getName()).getId();
      c.setId(id);
    } catch (Exception e) { }
    DtoAndMsg.check(microServiceConfiguration.getDataService(token).config.setGlobal(c));
    // The passed object itself becomes the cached entry, and only after the check has returned.
    conf.get(token.getSchool()).put(c.getName(), c);
    return "";
  }

  /**
   * Konfiguration in der Datenbank löschen
   *
   * @throws MsgException
   */
  public void delete(GlobalConfigDto c, LettoToken token) {
    checkSchule(token);
    // A null c fails here with a NullPointerException, which deleteGlobalConf turns into
    // noSchoolAndConfigKey.
    DtoAndMsg.check(microServiceConfiguration.getDataService(token).config.deleteGlobalConf(c.getName()));
    try {
      conf.get(token.getSchool()).remove(c.getName());
    } catch (Exception e) {
    }
  }

  /* REST */
  public String deleteGlobalConf(String key,LettoToken token) {
    checkSchule(token);
    try {
      GlobalConfigDto c = conf.get(token.getSchool()).get(key);
      delete(c, token);
    } catch (Exception e) {
      throw new MsgException("noSchoolAndConfigKey");
    }
    return "";
  }

  public String deleteUserConf(String key,LettoToken token) {
    checkSchule(token);
    try {
      // An unknown key makes get(key) return null and throw, which becomes noUserConfigFound; in
      // that case the data service is not called.
      UserConfigDto c = confUser.get(token.getSchool()).get(key).get(token.getIdUser());
      DtoAndMsg.check(microServiceConfiguration.getDataService(token).config.deleteUserConf(key, token.getIdUser()));
      confUser.get(token.getSchool()).get(key).remove(token.getIdUser());
    } catch (Exception e) {
      throw new MsgException("noUserConfigFound");
    }
    return "";
  }

  public GlobalConfigDto getGlobalConf(String key,LettoToken token) {
    checkSchule(token);
    try {
      // Returns null for unknown keys; the catch covers a school that has no map.
      return conf.get(token.getSchool()).get(key);

    } catch (Exception e) {
      return null;
    }
  }

  public String loadSchulImage(ServiceSchuleDto school) {
    checkSchule(school.getShortname(), school.getId());
    try {
      return conf.get(school.getShortname()).get ("image").getText();
    } catch (Exception e) {
      return "";
    }
  }

  public List<UserConfigDto> loadUserConfigs(String key,LettoToken token) {
    checkSchule(token);
    try {
      // Returns a new list of all users' entries for that name, or null when the name is unknown.
      return new Vector<>(confUser.get(token.getSchool()).get(key).values());
    } catch (Exception e) {
      return null;
    }
  }


  /**
   * Konfiguration holen Zuerst wird nach einem UserConfig gesucht, wenn nicht
   * gefunden(oder 0-Konfiguration) wird aus den globalen Konfigurationen
   * genommen.
   */
  public UserConfigDto get(String key,LettoToken token) {
    int idUser = token.getIdUser();
    checkSchule(token);
    try {
      // The user's own entry is preferred. Without one, the global entry is repackaged as a
      // UserConfigDto, and null is returned when neither exists.
      UserConfigDto erg = confUser.get(token.getSchool()).get(key).get(idUser);
      if (erg != null)
        return erg;
    } catch (Exception e) {
    }
    try {
      GlobalConfigDto c = conf.get(token.getSchool()).get(key);
      return new UserConfigDto (c.getName(),c.getText(),c.getTyp());
    } catch (Exception e) { return null; }
  }

  /* L A D E N */

  /**
   * Generische Funktion, um Objekte zu laden
   */
  public<T> T loadConf(String key, Class<T> typ,LettoToken token){
    UserConfigDto x = get(key,token);
    // A user entry with empty text falls through to the global value, so an empty user entry
    // inherits the school value. Example: user text "" and global text "true" for darkDesign give
    // true.
    if (x != null && !Cmd.isEmpty(x.getText()))
      return load(x.getText(), typ);
    GlobalConfigDto g = getGlobalConf(key,token);
    if (g == null) return null;
    return load(g.getText(), typ);
  }

  public boolean loadBoolean(String key,LettoToken token) {
    // Missing or unreadable values default to false; loadString and loadInteger default to "" and
    // 0 in the same way.
    Boolean ret = loadConf(key, Boolean.class,token);
    if (ret == null) return false;
    else return ret;
  }

  public String loadString(String key,LettoToken token) {
    String ret = loadConf(key, String.class,token);
    if (ret == null)
      return "";
    else return ret;
  }

  public int loadInteger(String key,LettoToken token) {
    Integer ret = loadConf(key, Integer.class,token);
    if (ret == null)
      return 0;
    else return ret.intValue ();
  }

  public UserLettoConfigDto loadUserConf(LettoToken token) {
    UserLettoConfigDto conf = new UserLettoConfigDto();
    conf.setMaximaForSave(loadBoolean("maximaForSave",token));
    conf.setAllowEmptyQuest(loadBoolean("allowEmptyQuest",token));
    conf.setShowWarningEmptyQuest(loadBoolean("showWarningEmptyQuest",token));
    conf.setShowQuestionCountParameter(loadBoolean("showQuestionCountParameter",token));
    conf.setQuestChangeTestSolved(loadInteger("questChangeTestSolved",token));

    conf.setAiKey(loadString("aiKey",token));

    conf.setDocInitParameter(loadString("DocInit",token));
    conf.setDocInitQuestionParameter(loadString("DocInitQuestion",token));
    conf.setDocInitTestParameter(loadString("DocInitTest",token));
    conf.setDocEndParameter(loadString("DocEnd",token));
    conf.setDocStartParameter(loadString("DocStart",token));
    conf.setDocStartQuestionParameter(loadString("DocStartQuestion",token));
    conf.setDocStartTestParameter(loadString("DocStartTest",token));

    conf.setRdpFragen_sty(loadString("rdpFrage.sty",token));

    conf.setExportFormat(loadString("exportFormat",token));
    conf.setCsvTrennzeichen(loadString("csvTrennzeichen",token));
    conf.setCsvKomma(loadString("csvKomma",token));
    conf.setCsvBlock(loadBoolean("csvBlock",token));
    conf.setCsvBlock(loadBoolean("csvBlock",token));

    conf.setDarkDesign(loadBoolean("darkDesign",token));
    conf.setLang(loadString("language",token));
    conf.setTokenInfos(loadString("tokenInfos",token));

    conf.setSessionTimeout(loadInteger("sessionTimeout",token));

    // abos is stored as one JSON object. If it is empty or cannot be parsed, the AbosDto is
    // rebuilt from the separate abo keys.
    String abos = loadString("abos",token);
    AbosDto abo = null;
    try {
      if (!Cmd.isEmpty(abos))
        abo = JSON.jsonToObj(abos, AbosDto.class);
    }catch (Exception e) {}
    if (abo == null) {
      abo = new AbosDto();
      abo.setUseAbosCategory(loadBoolean("useAbosCategory",token));
      abo.setUseAbosUsers(loadBoolean("useAbosUsers",token));
      abo.setChangeAbosPossible(loadBoolean("changeAbosPossible",token));
      abo.setAboCategories(loadString("aboCategories",token));
      abo.setAboUsers(loadString("aboUsers",token));
    }
    // allCatgories and allUsers are filled fresh on every call with comma-joined root category
    // names and user names from the category service; saveUserConf blanks them again before
    // storing.
    CategoryService catService = microServiceConfiguration.getCatService();
    String cats = catService.loadRoot(token).getCategories().stream().map(c -> c.getName()).collect(Collectors.joining(","));
    abo.setAllCatgories(cats);
    String users = catService.loadUsers(token).stream().collect(Collectors.joining(","));
    abo.setAllUsers(users);
    abos = JSON.objToJson(abo);
    conf.setAbos(abos);

    return conf;
  }

  public String saveUserConf (UserLettoConfigDto conf,LettoToken token) {
    // Every value goes through save, which writes only a user-level entry, so global entries are
    // not changed here.
    save("maximaForSave", conf.isMaximaForSave(),token);
    save("allowEmptyQuest", conf.isAllowEmptyQuest (),token);
    save("showWarningEmptyQuest", conf.isShowWarningEmptyQuest(),token);
    save("showQuestionCountParameter",conf.isShowQuestionCountParameter(),token);
    save("questChangeTestSolved",conf.getQuestChangeTestSolved(),token);
    save("aiKey", conf.getAiKey(),token);
    save("DocInit", conf.getDocInitParameter(),token);
    save("DocInitQuestion", conf.getDocInitQuestionParameter(),token);
    save("DocInitTest", conf.getDocInitTestParameter(),token);
    save("DocEnd", conf.getDocEndParameter(),token);
    save("DocStart", conf.getDocStartParameter(),token);
    save("DocStartQuestion", conf.getDocStartQuestionParameter(),token);
    save("DocStartTest", conf.getDocStartTestParameter(),token);
    save("darkDesign", conf.isDarkDesign(),token);
    save("language", conf.getLang(),token);
    save("tokenInfos", conf.getTokenInfos(),token);
    String abos=null;
    try {
      // A parsing failure leaves abos null, and then no abos entry is written.
      AbosDto abo = JSON.jsonToObj(conf.getAbos(), AbosDto.class);
      abo.setAllCatgories("");
      abo.setAllUsers("");
      abos = JSON.objToJson(abo);
    } catch (Exception e) {}
    if (abos != null) save("abos", abos, token);
    return "";
  }

  /* S P E I C H E R N */

  public static <T> T load(String txt, Class<T> typ)  {
    try {
      // String targets get the text back unchanged, without JSON parsing.
      if (typ.getSimpleName().equals("String")) return (T)txt;
    } catch (Exception e) {}
    try {
      // Null text yields null. Text that Jackson cannot read as typ falls back to parsing "0", so
      // for Integer the text "abc" yields 0; if that also fails, the result is null.
      return txt == null ? null : new ObjectMapper().readValue(txt, typ);
    } catch (Exception e) {
      try {
        return new ObjectMapper().readValue("0", typ);
      } catch (Exception ex) {
        return null;
      }
    }
  }

  public String set(UserConfigDto c, LettoToken token) {
    int idUser = token.getIdUser();
    checkSchule(token);
    // The user id always comes from the token, overriding whatever c carries.
    c.setIdUser(idUser);
    DtoAndMsg.check(microServiceConfiguration.getDataService(token).config.set(c));
    // Creates the per-name map on first use; checkSchule above has made sure the school map
    // exists.
    if (!confUser.get(token.getSchool()).containsKey (c.getName())) {
      confUser.get(token.getSchool()).put(c.getName(), new ConcurrentHashMap<>());
    }
    confUser.get(token.getSchool()).get (c.getName()).put(idUser, c);
    return "";
  }

  /**
   * Speichern
   *
   * @throws MsgException
   */
  public String save(String key, Object val,LettoToken token) {
    UserConfigDto c = null;
    try {
      // This runs before any checkSchule. For a school that is not loaded yet, confUser.get
      // returns null, the exception is swallowed, and set loads the school later.
      if (!confUser.get(token.getSchool()).containsKey(key))
        confUser.get(token.getSchool()).put(key,new ConcurrentHashMap<>());
      c = confUser.get(token.getSchool()).get(key).get(token.getIdUser());
      // When UserConfigDto.setConfDto returns false for the cached entry, nothing is written.
      if (!UserConfigDto.setConfDto(val, c)) return "";
    } catch (Exception e) { }
    // With no cached entry for this user, a new UserConfigDto is built from key and value.
    if (c == null) c = new UserConfigDto(key, val);
    set(c,token);
    return "";
  }

  public List<SchoolLoginDto> loadSchulen() {
    // Each school from the setup service becomes a SchoolLoginDto with an empty image and no
    // advertising yet; the loop fills those in.
    List<SchoolLoginDto> schulen = microServiceConfiguration.getSetupService().getSchulen().stream().map(s -> new SchoolLoginDto (s.getId(),s.getShortname(),s.getSchulname(),"",false,"",s.getDataUri())).collect(Collectors.toList());
    schulen.forEach(s -> {
      // Loading the school's config makes its image entry available; if that entry is missing, the
      // image stays as set in the constructor.
      checkSchule(s.getShortname(),s.getId());
      try {s.setImage(conf.get(s.getShortname()).get("image").getText()); } catch (Exception e) { }
      // showWerbung reflects whether the school's advertising HTML file exists on the server,
      // while werbung always gets the relative public path.
      try {s.setShowWerbung(new File("/opt/letto/public/werbung_" + s.getShortname() + ".html").exists()); } catch (Exception e) { }
      try {
        String path = "";
        try {
          path = "public/werbung_" + s.getShortname() + ".html";
        } catch (Exception e) {}
        s.setWerbung(path);
      } catch (Exception e) { }
    });
    return schulen;
  }

  public String changeUserPwd(HashMap<String,String> vals,LettoToken token) {
    checkSchule(token);
    // A missing or non-numeric idUser throws NumberFormatException before the data service is
    // called.
    int idUser = Integer.parseInt(vals.get("idUser"));
    String pwd = vals.get("pwd");
    boolean temp = false;
    DtoAndMsg.check(microServiceConfiguration.getDataService(token).users.changePassword(idUser,pwd,temp));
    return "";
  }

  public String changeUser(UserDto u,LettoToken token) {
    checkSchule(token);
    DtoAndMsg.check(microServiceConfiguration.getDataService(token).users.changeUser(u));
    return "";
  }

}
