/*
 * REST endpoints for teachers to edit the category tree, category rights, Kompetenzen, printing
 * and export, and Kennlinien. Handlers parse request values and fetch the LettoToken of the
 * current user from the Spring Security context. They pass everything through ResponseToolsObject
 * to CategoryService or RechteService. The generic arguments of each call list the service, the
 * argument types and the result type, and they must fit the method reference passed with them.
 */
package at.letto.lettoedit.controller;

import at.letto.data.dto.category.CategoryDTO;
import at.letto.data.dto.category.CategoryTreeDto;
import at.letto.data.dto.category.kompetenzen.CategoryKompetenzDto;
import at.letto.data.dto.category.kompetenzen.SaveKompetenzenDto;
import at.letto.data.dto.category.kompetenzen.SaveSingleKompetenzenDto;
import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.dto.category.rechte.SaveRechteDto;
import at.letto.dto.print.PrintConfDto;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.service.CategoryService;
import at.letto.lettoedit.service.RechteService;
import at.letto.math.csv.CsvDto;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;
import at.letto.tools.rest.ResponseToolsObject;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping
public class CategoryController {
    @Autowired CategoryService treeService;
    @Autowired RechteService rechteService;
    @Autowired MicroServiceConfiguration microServiceConfiguration;

    /**
     * Shared response helper named with the service and controller strings.
     */
    private ResponseToolsObject r = new ResponseToolsObject("Letto-(Edit)-Service", "CategoryController");

    @PostMapping(value = "/edit/api/teacher/category_edit/load_users")
    public ResponseEntity<DtoAndMsg<List<String>>> loadUsers() {
        // No body is read; the token is the only argument.
        return r.<CategoryService, LettoToken, List<String>>
                getResponse(CategoryService::loadUsers, treeService, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/load_main_categs")
    public ResponseEntity<DtoAndMsg<List<String>>> loadMainCategs() {
        return r.<CategoryService, LettoToken, List<String>>
                getResponse(CategoryService::loadMainCategs, treeService, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/load_categ")
    public ResponseEntity<DtoAndMsg<CategoryDTO>> loadCategory(@RequestBody Integer id) {
        // The token goes in ahead of the body id here, while most handlers in this controller pass
        // the token last.
        return r.<CategoryService, Integer, CategoryDTO>
                getResponse(CategoryService::loadCat, treeService, loadToken(), id);
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/load_tree")
    public ResponseEntity<DtoAndMsg<CategoryTreeDto>> loadTree() {
        // Without an id the token-only loadTreeFromCat is used; load_tree_from_cat below starts
        // from a given category.
        return r.<CategoryService, LettoToken, CategoryTreeDto>
                getResponse(CategoryService::loadTreeFromCat, treeService, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/load_tree_from_cat")
    public ResponseEntity<DtoAndMsg<CategoryTreeDto>> loadTreeFromCat(@RequestBody Integer idCat) {
        return r.<CategoryService, Integer, CategoryTreeDto>
                getResponse((s,id,t)->s.loadTreeFromCat(id,t), treeService, idCat, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/insert_category")
    public ResponseEntity<DtoAndMsg<CategoryTreeDto>> insertCategory(@RequestBody Map<String,String> vals) {
        // The whole value map goes to insertCategory, whose result is the updated tree.
        return r.<CategoryService, Map<String,String>, CategoryTreeDto>
                getResponse(CategoryService::insertCategory, treeService, vals, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/cat_einheit")
    public ResponseEntity<DtoAndMsg<String>> updateCategoryEinheit(@RequestBody Map<String,String> vals) {
        int id = Integer.parseInt(vals.get("id"));
        String ehKorr = vals.get("ehKorr");
        // Only the exact string true sets the flag; any other value gives false, and a missing eh
        // key throws NullPointerException.
        boolean eh = vals.get("eh").equals("true");
        return r.<CategoryService, Integer, String, Boolean, String>
                getErrResponse(CategoryService::updateCategoryEinheit, treeService, id, ehKorr, eh, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/rename_category")
    public ResponseEntity<DtoAndMsg<String>> renameCategory(@RequestBody Map<String,String> vals) {
        // A missing or non-numeric id throws NumberFormatException before the service runs.
        int id = Integer.parseInt(vals.get("id"));
        String name = vals.get("name");
        return r.<CategoryService, Integer, String, String>
                getErrResponse(CategoryService::renameCategory, treeService, id, name, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/category_set_private")
    public ResponseEntity<DtoAndMsg<String>> setPrivate(@RequestBody Map<String,String> vals) {
        int id = Integer.parseInt(vals.get("id"));
        // Same rule as for eh: only the exact string true sets priv, anything else clears it.
        boolean priv = vals.get("priv").equals("true");
        return r.<CategoryService, Integer, Boolean, String>
                getErrResponse(CategoryService::setCategoryPriv, treeService, id, priv, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/delete_category")
    public ResponseEntity<DtoAndMsg<String>> deleteCategory(@RequestBody Map<String,String> vals) {
        int id = Integer.parseInt(vals.get("id"));
        // force is true only for the exact string true; what it changes in the deletion is up to
        // deleteCategory.
        boolean force = vals.get("force").equals("true");
        return r.<CategoryService, Integer, Boolean, String>
                getErrResponse(CategoryService::deleteCategory, treeService, id, force, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/sort_category_force")
    public ResponseEntity<DtoAndMsg<String>> sorCategory(@RequestBody Integer id) {
        return r.<CategoryService, Integer, String>
                getErrResponse(CategoryService::sortCategory, treeService, id, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/move_category")
    public ResponseEntity<DtoAndMsg<String>> moveCategory(@RequestBody Map<String,String> vals) {
        // All three values must be numeric strings; they are passed to moveCateg in the order
        // idCat, idZiel, pos.
        int idCat = Integer.parseInt(vals.get("idCat"));
        int idZiel = Integer.parseInt(vals.get("idZiel"));
        int pos = Integer.parseInt(vals.get("pos"));
        return r.<CategoryService, Integer, Integer, Integer, String>
                getErrResponse(CategoryService::moveCateg, treeService, idCat, idZiel, pos, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/print_category")
    public ResponseEntity<DtoAndMsg<String>> printCategory(@RequestBody PrintConfDto conf) {
        // The print configuration DTO is forwarded as received, with the token after it.
        return r.<CategoryService, PrintConfDto, String>
                getResponse(CategoryService::printCategory, treeService, conf, loadToken());
    }
    @PostMapping(value = "/edit/api/teacher/category_edit/export_category")
    public ResponseEntity<DtoAndMsg<String>> exportCategory(@RequestBody Integer id) {
        return r.<CategoryService, Integer, String>
                getErrResponse(CategoryService::exportCategory, treeService, id, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/load_rechte_category")
    public ResponseEntity<DtoAndMsg<List<RechteCategoryDto>>> loadRechteForCategory(@RequestBody Integer id) {
        return r.<RechteService, Integer, List<RechteCategoryDto>>
                getResponse(RechteService::findRechteForCategory, rechteService, id, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/save_rechte_category")
    public ResponseEntity<DtoAndMsg<String>> saveRechteForCategory(@RequestBody SaveRechteDto rechte) {
        // SaveRechteDto is split into its category id and rights list to fit the Integer and List
        // type arguments of changeRechteForCategory.
        return r.<RechteService, Integer, List<RechteCategoryDto>, String>
                getErrResponse(RechteService::changeRechteForCategory, rechteService, rechte.getIdCategory(), rechte.getRechte(), loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/load_kompetenzen_category")
    public ResponseEntity<DtoAndMsg<List<CategoryKompetenzDto>>> loadKompetenzenForCategory(@RequestBody Integer id) {
        return r.<CategoryService, Integer, List<CategoryKompetenzDto>>
                getResponse(CategoryService::loadKompetenzenForCategory, treeService, id, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/save_kompetenz_category")
    public ResponseEntity<DtoAndMsg<String>> saveKompetenzenForCategory(@RequestBody SaveKompetenzenDto komp) {
        // The whole SaveKompetenzenDto is passed, while single_kompetenz_category below takes a
        // SaveSingleKompetenzenDto.
        return r.<CategoryService, SaveKompetenzenDto, String>
                getErrResponse(CategoryService::saveKompetenzenForCategory, treeService, komp, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/category_edit/single_kompetenz_category")
    public ResponseEntity<DtoAndMsg<String>> saveSingleKompetenzenForCategory(@RequestBody SaveSingleKompetenzenDto komp) {
        return r.<CategoryService, SaveSingleKompetenzenDto, String>
                getErrResponse(CategoryService::saveSingleKompetenzenForCategory, treeService, komp, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/clear_caches")
    public ResponseEntity<DtoAndMsg<String>> clearCaches() {
        // No body; only the token is passed, so the service acts on the caller's identity alone.
        return r.<CategoryService, String>
                getErrResponse(CategoryService::clearCaches, treeService, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/load_kennlinien")
    public ResponseEntity<DtoAndMsg<Map<String,List<String>>>> loadKennlinien() {
        // Result is a map from String keys to lists of Strings, returned through getErrResponse.
        return r.<CategoryService, Map<String,List<String>>>
                getErrResponse(CategoryService::loadKennlinen, treeService, loadToken());
    }

    @PostMapping(value = "/edit/api/teacher/save_kennlinie")
    public ResponseEntity<DtoAndMsg<String>> saveKennlinie(@RequestBody CsvDto kennlinie) {
        return r.<CategoryService, CsvDto, String>
                getErrResponse(CategoryService::saveKennline, treeService, kennlinie, loadToken());
    }

    // --------------------------------------------------------------------
    //
    //   INTERNE HILFSFUNKTIONEN
    //
    // --------------------------------------------------------------------

    private LettoToken loadToken() {
        // Requires an authenticated request whose details object is a LettoToken, otherwise the
        // cast throws ClassCastException.
        Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        return (LettoToken)authentication.getDetails();
    }

}
