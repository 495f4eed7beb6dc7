/*
 * Caches each school's category tree, loaded once from the data service, and answers tree, rights
 * and edit requests against that cache. addSchool links the loaded categories to their parents and
 * stores a root and an id-to-category map per school. loadRoot and loadCat trigger that load on a
 * cache miss. Edits check rights with checkRecht, which walks up the parent chain, then call the
 * remote service and only afterwards patch the cached objects, so the tree and the id map stay in
 * step. Competence topics are cached in themenMap, and characteristic curves are read and written
 * as JSON files in a per-school directory.
 */
package at.letto.lettoedit.service;

import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.enums.RECHT;
import at.letto.data.dto.question.QuestionDTO;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.dto.print.PrintConfDto;
import at.letto.edit.dto.conf.AbosDto;
import at.letto.lehrplan.dto.kompetenz.KompetenzSchulstufeDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.config.ConfigService;
import at.letto.math.csv.CsvDto;
import at.letto.security.LettoToken;
import at.letto.tools.JSON;
import at.letto.tools.Listen;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.MsgException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

@Service
public class CategoryService {

    private ConfigService configService;
    private RechteService rechteService;
    private LehrerKlasseService lehrerKlasseService;
    private MicroServiceConfiguration microServiceConfiguration;
    /**
     * Copies cached CategoryDTO trees into CategoryTreeDto objects, so filtering and rights flags
     * are applied to a copy rather than to the cache.
     */
    private ModelMapper modelMapper = new ModelMapper();

    /**
     * Root category per school key; filled by addSchool and dropped by clearCaches.
     */
    private ConcurrentMap<String, CategoryDTO> rootMap = new ConcurrentHashMap<>();

    /**
     * Per school, maps category id to the same CategoryDTO instances that sit in the tree, so a
     * change made through loadCat is also visible through the root.
     */
    private ConcurrentMap<String, ConcurrentMap<Integer, CategoryDTO>> idsCategoriesPerSchool = new ConcurrentHashMap<>();

    /**
     * Topic lookup by competence id, filled in addSchool and saveSingleKompetenzenForCategory and
     * read by iterateCategs.
     */
    private ConcurrentMap<Integer, KompetenzSchulstufeDto> themenMap = new ConcurrentHashMap<>();


    public CategoryService(@Lazy ConfigService configService,
                           @Lazy RechteService rechteService,
                           @Lazy LehrerKlasseService lehrerKlasseService,
                           @Lazy MicroServiceConfiguration microServiceConfiguration) {
        this.configService = configService;
        this.rechteService = rechteService;
        this.microServiceConfiguration = microServiceConfiguration;
        this.lehrerKlasseService = lehrerKlasseService;
    }

    /**
     * Loads all categories of the token's school in one call and rebuilds the parent/child links
     * in memory; the caller must hold a token whose school the data service knows.
     */
    private void addSchool(LettoToken token) {
        RestLettoDataService dataservice = microServiceConfiguration.getDataService(token);
        CategoryDTO root = new CategoryDTO();
        DtoAndMsg<List<CategoryDTO>> ret = dataservice.category.loadAllCategories();
        final List<CategoryDTO> cats = ret.getData();

        // Categories without a parent get idParent -1 so that they share one grouping key;
        // groupingBy throws on a null key.
        cats.stream().filter(c -> c.getIdParent() == null).collect(Collectors.toList())
                .forEach(c -> c.setIdParent(-1));

        // Distinct positive competence ids, so all topics can be fetched in a single lehrplan
        // request.
        List<Integer> idsThemen = cats.stream().filter(c -> c.getIdKompetenz() != null && c.getIdKompetenz()>0)
                .map(c -> c.getIdKompetenz()).distinct().collect(Collectors.toList());

        ConcurrentMap<Integer, KompetenzSchulstufeDto> themen = microServiceConfiguration.getLehrplanService().loadKompetenzen(idsThemen)
                .getThemen().stream().collect(Collectors.toConcurrentMap(k -> k.getId(), k -> k, (k1, k2) -> k1));
        themenMap.putAll(themen);

        // Groups children by parent id; the LinkedHashMap keeps the order of the loaded list, so
        // siblings keep the service's order.
        Map<Integer, List<CategoryDTO>> map = cats.stream().collect(Collectors.groupingBy(CategoryDTO::getIdParent,
                LinkedHashMap::new,
                Collectors.toList()));

        // emptyChildren holds real categories already attached to a parent but whose own child
        // group has not been processed yet.
        Map<Integer, CategoryDTO> emptyChildren = new HashMap<>();
        // emptyParents holds placeholder parents created for an id before the real category with
        // that id turned up.
        Map<Integer, CategoryDTO> emptyParents = new HashMap<>();

        // For each parent id, reuses the real category if it was already seen as a child,
        // otherwise creates a placeholder. Each child then either adopts a placeholder's collected
        // children or waits in emptyChildren. Example: if the group for parent 5 comes first,
        // placeholder 5 collects it; when category 5 later arrives under 2, it takes over that
        // list and becomes the parent of those children.
        for (Integer idPar : map.keySet()) {
            if (idPar == null) continue;
            CategoryDTO p = null;
            if (emptyChildren.containsKey(idPar)) {
                p = emptyChildren.get(idPar);
                emptyChildren.remove(idPar);
            } else {
                p = new CategoryDTO();
                p.setId(idPar);
                p.setCategories(new ArrayList<>());
                if (idPar == -1) {
                    System.out.println(idPar);
                }
                emptyParents.put(idPar, p);
            }
            CategoryDTO p1 = p;
            map.get(idPar).forEach(c -> {
                p1.getCategories().add(c);
                c.setParent(p1);
                if (emptyParents.containsKey(c.getId())) {
                    c.setCategories(emptyParents.get(c.getId()).getCategories());
                    c.getCategories().forEach(ch -> ch.setParent(c));
                    emptyParents.remove(c.getId());
                } else {
                    emptyChildren.put(c.getId(), c);
                }
            });
        }
        // No real category has id -1, so its placeholder remains in emptyParents and its first
        // child becomes the root. With no top-level category, get(-1) is null and this line
        // throws.
        root = emptyParents.get(-1).getCategories().get(0);

        // Id map over the same instances as the tree; a duplicate id keeps the first category.
        ConcurrentMap<Integer, CategoryDTO> idsCategories = cats.stream()
                .collect(Collectors.toConcurrentMap(CategoryDTO::getId, c -> c, (c1, c2) -> c1));

        // The id map is stored before the root because loadRoot only tests rootMap.
        idsCategoriesPerSchool.put(token.getSchool(), idsCategories);
        rootMap.put(token.getSchool(), root);
    }

    /**
     * lädt die Root-Category
     *
     * @param token Token des angemeldeten Benutzers
     * @return Root-Category der Schule
     */
    public CategoryDTO loadRoot(LettoToken token) {
        // Loads the school lazily on its first request; the second check reports a school that
        // still has no root after loading.
        if (!rootMap.containsKey(token.getSchool())) {
            addSchool(token);
        }
        if (!rootMap.containsKey(token.getSchool())) {
            throw new MsgException("err.schoolNotLoaded");
        }
        return rootMap.get(token.getSchool());
    }

    /**
     * Users are the names of the non-global categories two levels below the root. The set merges
     * names that appear under several main categories before they are sorted alphabetically.
     */
    public List<String> loadUsers(LettoToken token) {
        CategoryDTO root = loadRoot(token);
        List<String> users = root.getCategories().stream().map(c -> c.getCategories())
                .flatMap(c -> c.stream()).filter(cat -> !cat.isGlobalCategory())
                .map(c -> c.getName()).collect(Collectors.toSet()).stream().sorted().collect(Collectors.toList());

        return users;
    }

    /**
     * Names of the root's direct children (the main categories), in cached order.
     */
    public List<String> loadMainCategs(LettoToken token) {
        CategoryDTO root = loadRoot(token);
        return root.getCategories().stream().map(c -> c.getName()).collect(Collectors.toList());
    }

    /**
     * Builds the complete tree for the user, filtered by the stored subscription settings.
     */
    public CategoryTreeDto loadTreeFromCat(LettoToken token) {
        int idUser = token.getIdUser();
        String username = token.getUsername();
        CategoryDTO root = loadRoot(token);

        AbosDto abo = null;
        // The setting is optional; any read or parse failure leaves abo null, and then no filter
        // is applied.
        try {
            String aboUser = configService.loadString("abos", token);
            abo = JSON.jsonToObj(aboUser, AbosDto.class);
        } catch (Exception e) {
        }

        List<String> aboUsers = new Vector<>();
        List<String> aboCategs = new Vector<>();
        boolean showSchuljahre = true;
        if (abo != null) {
            if (abo.isUseAbosUsers()) {
                // Plain comma split without trimming, so "a, b" yields "a" and " b".
                aboUsers = Arrays.stream(abo.getAboUsers().split(",")).collect(Collectors.toList());
            }
            if (abo.isUseAbosCategory()) {
                aboCategs = Arrays.stream(abo.getAboCategories().split(",")).collect(Collectors.toList());
            }
            showSchuljahre = !abo.isUseCurrentYear();
        }

        CategoryTreeDto main = new CategoryTreeDto();
        // iterateCategs removes nodes from this mapped copy, not from the cached CategoryDTO
        // lists.
        modelMapper.map(root, main);
        // Level 0 is the root: its children (main categories) are filtered by aboCategs, their
        // children (user categories) by aboUsers.
        int sum = iterateCategs(main, 0, aboCategs, aboUsers, token);
        return main;
    }

    /**
     * Subtree of one category; level -1 turns off filtering, rights computation and sorting for
     * every node below it.
     */
    public CategoryTreeDto loadTreeFromCat(int idCat, LettoToken token) {
        int idUser = token.getIdUser();
        String username = token.getUsername();
        CategoryDTO root = loadCat(token, idCat);

        List<String> aboUsers = new Vector<>();
        List<String> aboCategs = new Vector<>();

        CategoryTreeDto main = new CategoryTreeDto();
        modelMapper.map(root, main);
        int sum = iterateCategs(main, -1, aboCategs, aboUsers, token);
        return main;
    }

    /**
     * Recursive pass that sets competence names and rights flags, removes filtered nodes and
     * returns the question total of the subtree. The level is the depth of ziel: 0 root, 1 main
     * category, 2 and deeper ordinary categories, and -1 for subtree mode.
     */
    private int iterateCategs(CategoryTreeDto ziel, int level, List<String> themen, List<String> users, LettoToken token) {
        if (ziel.getIdKompetenz() != null && ziel.getIdKompetenz()>0) {
            // An id missing from themenMap gives an empty competence name.
            String komp = themenMap.get(ziel.getIdKompetenz()) != null?themenMap.get(ziel.getIdKompetenz()).getKompetenz():"";
            ziel.setKompetenz(komp);
        }
        String username = token.getUsername().toLowerCase();
        String adUser = token.getActiveDirectoryName();
        // A missing Active Directory name becomes "", so the equals test further down cannot
        // throw.
        adUser = (adUser == null ? "" : adUser).toLowerCase();
        int sumQuestions = 0;
        Iterator<CategoryTreeDto> iter = ziel.getCategories().iterator();
        while (iter.hasNext()) {
            CategoryTreeDto child = iter.next();
            switch (level) {
                case -1: {
                    // Teilbaum: weder Themen noch User werden gefiltert
                    break;
                }
                case 0: {
                    // An empty topic list means no filter; otherwise only main categories whose
                    // names are listed are kept.
                    if (themen != null && themen.size() > 0) {
                        if (!themen.contains(child.getName())) iter.remove();
                    }
                    break;
                }
                case 1: { // User
                    // A user category stays if there is no filter, if it is listed, if it is the
                    // user's own, or if it is global.
                    if (!(	users == null || users.size() == 0  // kein Filter
                            || users.contains(child.getName())	// enthalten
                            || username.equals(child.getName()) // der angemeldete User
                            || child.isGlobalCategory()			// globale Category
                    )) {
                        iter.remove();
                        break;
                    }
                    // Rechte setzen, in der eigenen User-Kategorie darf der User alles
                    boolean isUser = username.equals(child.getName().toLowerCase())
                            || adUser.equals(child.getName().toLowerCase());
                    RechteCategoryDto r = rechteService.findRecht(child.getId(), token);
                    if (r == null) r = new RechteCategoryDto();
                    // The user's own category grants every right; otherwise a flag comes from the
                    // category's own rights record or from the flags already set on the parent.
                    child.setChange(isUser || r.isChange() || ziel.isChange());
                    child.setDelete(isUser || r.isDelete() || ziel.isDelete());
                    child.setInsert(isUser || r.isInsert() || ziel.isChange());
                    break;
                }
                default:{
                    RechteCategoryDto r = rechteService.findRecht(child.getId(), token);
                    if (r == null) r = new RechteCategoryDto();
                    child.setChange(r.isChange() || ziel.isChange());
                    child.setDelete(r.isDelete() || ziel.isDelete());
                    child.setInsert(r.isInsert() || ziel.isInsert());
                    // Private categories are hidden unless the user may change them.
                    if (child.isPrivateCategory() && !child.isChange()) iter.remove();
                }
            }
            // Depth grows only for non-negative levels, so subtree mode stays at -1 all the way
            // down.
            sumQuestions += iterateCategs(child, level >= 0 ? level + 1 : level, themen, users, token);
        }
        // Only main categories and user categories are sorted: alphabetically, with "LeTTo" first.
        // Example: b, LeTTo, a becomes LeTTo, a, b.
        if (level < 2 && level >= 0) {
            ziel.getCategories().sort(new Comparator<CategoryTreeDto>() {
                @Override
                public int compare(CategoryTreeDto o1, CategoryTreeDto o2) {
                    if (o1 == null) return -1;
                    if (o2 == null) return 1;
                    if (o1.getName().equals("LeTTo")) return o2.getName().equals("LeTTo") ? 0 : -1;
                    if (o2.getName().equals("LeTTo")) return 1;
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        // The total is the node's own questions plus its children's totals.
        sumQuestions += ziel.getQuestionsInCategory();
        ziel.setSumQuestions(sumQuestions);
        return sumQuestions;
    }

    //	--------------------------------------------------------------------------------------------
    //  Ab hier die Funktionen ueber alle Modelle
    //	--------------------------------------------------------------------------------------------

    public CategoryTreeDto insertCategory(Map<String, String> vals, LettoToken token) {
        // idParent and pos must be numeric or parseInt throws. A missing global or priv value
        // throws inside the try and leaves the flag false.
        int idParent = Integer.parseInt(vals.get("idParent"));
        String name = vals.get("name");
        String link = vals.get("link");
        int pos = Integer.parseInt(vals.get("pos"));
        boolean global = false;
        try {
            global = vals.get("global").equals("true");
        } catch (Exception e) {
        }
        boolean priv = false;
        try {
            priv = vals.get("priv").equals("true");
        } catch (Exception e) {
        }

        int idUser = token.getIdUser();
        String username = token.getUsername();

        // The name is passed so that a user creating a category named after themselves under a
        // main category is allowed by checkRecht.
        if (!checkRecht(idParent, RECHT.EINFUEGEN, name, token))
            throw new MsgException("cat.noInsertRight");

        CategoryDTO parent = loadCat(token, idParent);
        if (parent == null)
            throw new MsgException("cat.notFound");

        // The remote insert happens first; the cache is only changed once it returns a category.
        DtoAndMsg<CategoryDTO> res = microServiceConfiguration.getDataService(token).category.insertCategory(idParent, name, pos, global, priv, link);

        CategoryDTO c = DtoAndMsg.get(res);
        // A null result leaves the cache untouched.
        if (c == null) return null;
        c.setParent(parent);
        idsCategoriesPerSchool.get(token.getSchool()).put(c.getId(), c);
        CategoryTreeDto cat = new CategoryTreeDto();
        modelMapper.map(c, cat);
        // A position inside the list inserts there, anything else appends; with 3 children, pos 5
        // appends as the fourth.
        if (pos >= 0 && pos < parent.getCategories().size())
            parent.getCategories().add(pos, c);
        else
            parent.getCategories().add(c);
        // The returned node's flags are derived from the rights on the parent.
        cat.setInsert(checkRecht(idParent, RECHT.EINFUEGEN, name, token));
        cat.setChange(checkRecht(idParent, RECHT.AENDERN, name, token));
        cat.setDelete(checkRecht(idParent, RECHT.LOESCHEN, name, token));

        return cat;
    }

    public String renameCategory(int id, String name, LettoToken token) {
        if (!checkRecht(id, RECHT.AENDERN, "", token))
            throw new MsgException("cat.noChangeRight");
        CategoryDTO cat = loadCat(token, id);
        if (cat == null)
            throw new MsgException("cat.notFound");
        // A category with exactly one parent is the root (its parent is the -1 placeholder), and
        // it may only be changed if it is global.
        if (countParents(cat) == 1 && !cat.isGlobalCategory())
            throw new MsgException("cat.noChangeRight");
        // Remote call first; the cached object is renamed only after the check.
        DtoAndMsg<String> res = microServiceConfiguration.getDataService(token).category.renameCategory(id, name);
        DtoAndMsg.check(res);
        cat.setName(name);
        return "";
    }

    public String setCategoryPriv(int id, boolean priv, LettoToken token) {
        if (!checkRecht(id, RECHT.AENDERN, "", token))
            throw new MsgException("cat.noChangeRight");
        CategoryDTO cat = loadCat(token, id);
        if (cat == null)
            throw new MsgException("cat.notFound");
        if (countParents(cat) == 1 && !cat.isGlobalCategory())
            throw new MsgException("cat.noChangeRight");
        // Same order as in renameCategory: remote update and check, then the cached flag.
        DtoAndMsg<String> res = microServiceConfiguration.getDataService(token).category.setPrivate(id, priv);
        DtoAndMsg.check(res);
        cat.setPrivateCategory(priv);
        return "";
    }

    public String updateCategoryEinheit(int id, String ehKorrText, boolean eh, LettoToken token) {
        if (!checkRecht(id, RECHT.AENDERN, "", token))
            throw new MsgException("cat.noChangeRight");
        CategoryDTO cat = loadCat(token, id);
        if (cat == null)
            throw new MsgException("cat.notFound");
        if (countParents(cat) == 1 && !cat.isGlobalCategory())
            throw new MsgException("cat.noChangeRight");
        // Remote update and check first, then both unit fields are copied into the cached
        // category.
        DtoAndMsg<String> res = microServiceConfiguration.getDataService(token).category.updateCategoryEinheit(id, ehKorrText, eh);
        DtoAndMsg.check(res);
        cat.setEinheitenKorrText(ehKorrText);
        cat.setEinheitenKorr(eh);
        return "";
    }

    /**
     * force is passed unchanged to the data service; the cache is pruned only after the remote
     * delete has been checked.
     */
    public String deleteCategory(int id, boolean force, LettoToken token) {
        String username = token.getUsername();

        if (!checkRecht(id, RECHT.LOESCHEN, "", token))
            throw new MsgException("cat.noDeleteRight");

        CategoryDTO cat = loadCat(token, id);
        if (cat == null)
            throw new MsgException("cat.notFound");

        DtoAndMsg<String> res = microServiceConfiguration.getDataService(token).category.deleteCategory(id, force);
        DtoAndMsg.check(res);

        // Unlinks the category from its parent and removes its own id and every descendant id from
        // the school's id map.
        cat.getParent().getCategories().remove(cat);
        idsCategoriesPerSchool.get(token.getSchool()).remove(cat.getId());
        removeChildIDs(cat.getCategories(), token.getSchool());

        return "";
    }

    /**
     * Depth-first removal of every descendant id; the caller removes the category's own id.
     */
    private void removeChildIDs(List<CategoryDTO> childs, String school) {
        ConcurrentMap<Integer, CategoryDTO> hash = idsCategoriesPerSchool.get(school);
        childs.forEach(c -> {
            if (hash.containsKey(c.getId())) hash.remove(c.getId());
            removeChildIDs(c.getCategories(), school);
        });
    }

    public String sortCategory(int id, LettoToken token) {
        String username = token.getUsername();
        if (!checkRecht(id, RECHT.AENDERN, "", token))
            throw new MsgException("cat.noChangeRight");
        CategoryDTO cat = loadCat(token, id);
        if (cat == null)
            throw new MsgException("cat.notFound");
        // Sorts the cached children by name using case-sensitive String order, then sends the
        // resulting id order to the service.
        cat.getCategories().sort(Comparator.comparing(CategoryDTO::getName));
        List<Integer> ids = cat.getCategories().stream().map(c -> c.getId()).collect(Collectors.toList());
        DtoAndMsg<String> res = microServiceConfiguration.getDataService(token).category.setCategoriesOrder(ids);
        DtoAndMsg.check(res);
        return "";
    }

    /** die Kategorie mit ihren Fragen als HTML-Dokument zum Drucken */
    public String printCategory(PrintConfDto conf, LettoToken token) {
        CategoryDTO cat = loadCat(token, conf.getIdCategory());
        if (cat == null)
            throw new MsgException("cat.notFound");
        // Heading with the category name, then one heading per question, followed by its text when
        // there is one.
        StringBuilder html = new StringBuilder("<h1>" + cat.getName() + "</h1>\n");
        for (QuestionDTO q : loadQuestions(cat.getId(), token)) {
            html.append("<h2>").append(q.getName()).append("</h2>\n");
            // Question text is only read when the question has Moodle texts.
            String text = q.getMoodleTexte().isEmpty() ? null : q.getQuestionText().getText();
            if (text != null) html.append(text).append("\n");
        }
        return html.toString();
    }

    /** die Kategorie mit ihren Fragen als JSON */
    public String exportCategory(Integer idCategory, LettoToken token) {
        CategoryDTO cat = loadCat(token, idCategory);
        if (cat == null)
            throw new MsgException("cat.notFound");
        // LinkedHashMap keeps the key order name, then questions, in the JSON output.
        Map<String, Object> export = new LinkedHashMap<>();
        export.put("name", cat.getName());
        export.put("questions", loadQuestions(cat.getId(), token));
        return JSON.objToJson(export);
    }

    private List<QuestionDTO> loadQuestions(int idCategory, LettoToken token) {
        RestLettoDataService ds = microServiceConfiguration.getDataService(token);
        // Fetches the category's question list, then loads each question in full with its own
        // call, so n questions cost n+1 requests.
        return DtoAndMsg.get(ds.question.loadQuestionsInCategory(idCategory, 0)).stream()
                .map(q -> DtoAndMsg.get(ds.question.loadQuestion(q.getId()))).collect(Collectors.toList());
    }

    public List<CategoryKompetenzDto> loadKompetenzenForCategory(int idCategory, LettoToken token) {
        // Passes the result through DtoAndMsg.check before returning its data.
        DtoAndMsg<List<CategoryKompetenzDto>> ret = microServiceConfiguration.getDataService(token).category.loadKompetenzenForCategory(idCategory);
        DtoAndMsg.check(ret);
        return ret.getData();
    }

    public String saveKompetenzenForCategory(SaveKompetenzenDto komp, LettoToken token) {
        DtoAndMsg<String> ret = microServiceConfiguration.getDataService(token.getSchool()).category.saveKompetenzenForCategory(komp);
        DtoAndMsg.check(ret);
        return "";
    }

    public String saveSingleKompetenzenForCategory(SaveSingleKompetenzenDto komp, LettoToken token) {
        // Loads the topic if it is not cached yet, so iterateCategs can show its name without
        // reloading the whole school.
        if (!themenMap.containsKey(komp.getIdThema())) {
            List<Integer> ids = new Vector<>();
            ids.add(komp.getIdThema());
            themenMap.putAll(microServiceConfiguration.getLehrplanService().loadKompetenzen(ids).getThemen()
                    .stream().collect(Collectors.toMap(k -> k.getId(), k -> k, (k1, k2) -> k1)));
        }
        DtoAndMsg<String> ret = microServiceConfiguration.getDataService(token).category.saveSingleKompetenz(komp);
        DtoAndMsg.check(ret);
        // Mirrors the new competence id in the cached category.
        loadCat(token, komp.getIdCategory()).setIdKompetenz(komp.getIdThema());
        return "";
    }

    /**
     * A category whose grandparent has id -1 has the root as its parent, which makes it a main
     * category.
     */
    private boolean isMainCat(CategoryDTO cat) {
        if (cat.getParent() == null) return false;
        if (cat.getParent().getParent() == null) return false;
        if (cat.getParent().getParent().getId() == -1) return true;
        return false;
    }

    public String moveCateg(int idCat, int idZiel, int pos, LettoToken token) {
        int idUser = token.getIdUser();
        String school = token.getSchool();
        String username = token.getUsername();

        CategoryDTO cat = loadCat(token, idCat);
        CategoryDTO ziel = loadCat(token, idZiel);
        // The old parent is looked up through the cached idParent.
        CategoryDTO parent = loadCat(token, cat.getIdParent());

        // Categories may not be moved directly into a main category.
        if (isMainCat(ziel))
            throw new MsgException("err.insert.in.maincategegory.notpossible");

        // Moving needs the insert right on the target and the delete right on the old parent.
        if (!checkRecht(ziel, RECHT.EINFUEGEN, "", token)) throw new MsgException("noInsRights");
        if (!checkRecht(parent, RECHT.LOESCHEN, "", token)) throw new MsgException("noDelRights");

        CategoryDTO c = ziel;
        // Walks from the target up its ancestors via idParent until the top (-1). If the moved
        // category is the target or among its ancestors, the move would make it its own ancestor.
        if (c.getId() == cat.getId())
            throw new MsgException("cat.zirkelbezug");
        // Stops at idParent -1, or null, at the top. Example: moving 3 into 7 with the chain 7 → 5
        // → 3 reaches 3 and throws.
        while (c.getIdParent() != null && c.getIdParent() > 0) {
            c = loadCat(token, c.getIdParent());
            if (c == null) break;
            if (c.getId() == cat.getId())
                throw new MsgException("cat.zirkelbezug");
        }

        // The cache is reordered before the remote call, so the id list sent below reflects the
        // new position.
        parent.getCategories().remove(cat);
        int anz = ziel.getCategories().size();
        if (pos < anz && pos >= 0)
            ziel.getCategories().add(pos, cat);
        else
            ziel.getCategories().add(cat);
        cat.setParent(ziel);
        cat.setIdParent(ziel.getId());
        Listen.sortColumn(ziel.getCategories(), CategoryDTO::setOrderCol);

        // Sends the moved id, the target and the target's complete child order.
        DtoAndMsg.check(microServiceConfiguration.getDataService(token).category
                .moveCateg(cat.getId(), ziel.getId(),
                        ziel.getCategories().stream().map(cx -> cx.getId()).collect(Collectors.toList())));

        return "";
    }

    /**
     * Null gives false. Admins and users creating their own user category are allowed at
     * main-category level; otherwise any category on the way up with the right grants it. The
     * parentless placeholder is never checked.
     */
    private boolean checkRecht(CategoryDTO c, RECHT recht, String name, LettoToken token) {
        String username = token.getUsername().toLowerCase();
        if (c == null) return false;
        if (token.isAdmin() && countParents(c) == 2) return true;
        if (username.equals(name) && countParents(c) == 2) return true;

        while (c.getParent() != null) {
            if (checkRechtDetail(c, recht, token)) return true;
            c = c.getParent();
        }
        return false;
    }

    /**
     * Depth above c: placeholder 0, root 1, main category 2, user category 3.
     */
    private int countParents(CategoryDTO c) {
        CategoryDTO cat = c;
        int anz = 0;
        while (cat.getParent() != null) {
            cat = cat.getParent();
            anz++;
        }
        return anz;
    }

    public boolean checkRecht(int idCat, RECHT recht, String name, LettoToken token) {
        int idUser = token.getIdUser();
        String school = token.getSchool();
        // An unknown id makes loadCat return null, so the result is false.
        return checkRecht(loadCat(token, idCat), recht, name, token);
    }

    public boolean checkRechtDetail(CategoryDTO c, RECHT recht, LettoToken token) {
        String username = token.getUsername().toLowerCase();
        // A category whose name equals the lower-cased username belongs to the user and grants
        // every right.
        if (c.getName().equals(username)) return true;

        RechteCategoryDto r = rechteService.findRecht(c.getId(), token);
        // A missing rights record is replaced by a default RechteCategoryDto.
        if (r == null) r = new RechteCategoryDto();

        if (recht == RECHT.AENDERN) return r.isChange();
        if (recht == RECHT.LOESCHEN) return r.isDelete();
        if (recht == RECHT.EINFUEGEN) return r.isInsert();
        // Any RECHT value other than the three handled above gives false.
        return false;
    }

    public CategoryDTO loadCat(LettoToken token, int idCategory) {
        try {
            // For a school that is not cached, the outer get returns null and the chained get
            // throws; that triggers addSchool and a retry. An unknown id in a cached school
            // returns null without a reload.
            return idsCategoriesPerSchool.get(token.getSchool()).get(idCategory);
        } catch (Exception e) {
            addSchool(token);
            try {
                return idsCategoriesPerSchool.get(token.getSchool()).get(idCategory);
            } catch (Exception ex) {
                return null;
            }
        }
    }

    public String clearCaches(LettoToken token) {
        // Drops the school's tree and id map, so the next loadRoot or loadCat reloads them.
        if (rootMap.containsKey(token.getSchool())) rootMap.remove(token.getSchool());
        if (idsCategoriesPerSchool.containsKey(token.getSchool())) idsCategoriesPerSchool.remove(token.getSchool());
        if (themenMap.containsKey(token.getSchool())) themenMap.remove(token.getSchool());
        lehrerKlasseService.clearCache(token);
        return "";
    }


    /**
     * Maps each subfolder of the school's directory to the contents of its files, with each file's
     * lines joined by "\n". The directory is created if it is missing, top-level files are ignored
     * and unreadable files are skipped.
     */
    public Map<String, List<String>> loadKennlinen(LettoToken token) {
        String school = token.getSchool();
        Map<String, List<String>> kennlinienMap = new HashMap<>();
        String path = "/opt/letto/kennlinien/" + school;
        File f = new File(path);
        if (!f.isDirectory()) f.mkdirs();
        for (File file : f.listFiles()) {
            if (!file.isDirectory()) continue;
            List<String> kennlinien = new Vector<>();
            for (File f1 : file.listFiles()) {
                if (f1.isFile()) {
                    try {
                        String dto = Files.readAllLines(f1.toPath()).stream().collect(Collectors.joining("\n"));
                        if (dto != null) kennlinien.add(dto);
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
            kennlinienMap.put(file.getName(), kennlinien);
        }
        return kennlinienMap;
    }

    public String saveKennline(CsvDto kennlinie, LettoToken token) {
        // varName carries the target folder; it is cleared so that it is not written into the
        // JSON.
        String folder = kennlinie.getVarName();
        kennlinie.setVarName("");
        String school = token.getSchool();
        String path = "/opt/letto/kennlinien/" + school + "/" + folder;
        // nur innerhalb des Kennlinien-Verzeichnisses der Schule schreiben
        if (!isInsideDir(new File(path + "/" + kennlinie.getName() + ".json"), "/opt/letto/kennlinien/" + school)) {
            throw new MsgException("err.msg.kennlinie.write-error");
        }
        File ordner = new File(path);
        if (!ordner.isDirectory()) {
            ordner.mkdirs();
        }
        File k = new File(path + "/" + kennlinie.getName() + ".json");
        try {
            // An existing file with the same name is overwritten.
            Files.writeString(k.toPath(), JSON.objToJson(kennlinie));
        } catch (Exception e) {
            throw new MsgException("err.msg.kennlinie.write-error");
        }
        return "";
    }

    /** prüft, ob die Datei nach Auflösen von ".." noch im angegebenen Verzeichnis liegt */
    private boolean isInsideDir(File file, String dir) {
        try {
            // Path.startsWith compares whole name elements, so a sibling directory "school2" does
            // not count as inside "school". Any path error gives false.
            return file.toPath().toAbsolutePath().normalize()
                    .startsWith(Paths.get(dir).toAbsolutePath().normalize());
        } catch (Exception e) {
            return false;
        }
    }

}
