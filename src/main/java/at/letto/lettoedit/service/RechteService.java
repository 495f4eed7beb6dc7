/*
 * Keeps a per-school, in-memory copy of category permissions grouped by category id, and mirrors
 * every change to the school's data service. loadRechte fills the cache for a school on its first
 * use, and each public method calls it before touching the map. Single-entry operations write to
 * the data service first and then update the cached list. changeRechteForCategory compares a
 * submitted list with the cache, applies the differences remotely and finally reloads that
 * category from the database. Read methods return new DTO instances built from the cached fields
 * instead of the cached objects.
 */
package at.letto.lettoedit.service;

import at.letto.data.dto.category.rechte.RechteCategoryDto;
import at.letto.data.restclient.RestLettoDataService;
import at.letto.data.restclient.data.RestCategory;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.security.LettoToken;
import at.letto.tools.ChangeLists;
import at.letto.tools.Listen;

import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.modelmapper.ModelMapper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RechteService {
  @Autowired
  MicroServiceConfiguration microServiceConfiguration;

  /* Transform Objects */
  private ModelMapper modelMapper = new ModelMapper();

  // speichert für jede Schule die Rechte, gruppiert nach Kategorie
  private Map<String, Map<Integer, List<RechteCategoryDto>>> rechteMaps = new ConcurrentHashMap<>();

  /**
   * A school's permissions are fetched only once; later calls return the cached map, so remote
   * changes are only picked up through changeRechteForCategory's reload. The grouped result is
   * wrapped in a ConcurrentHashMap so that categories can be added to it later.
   */
  private Map<Integer, List<RechteCategoryDto>> loadRechte(String school){
    if (!rechteMaps.containsKey(school)) {
      Map<Integer, List<RechteCategoryDto>> map = microServiceConfiguration.getDataService(school).category.loadAllRechte().getData().stream()
              .collect(Collectors.groupingBy(r -> r.getIdCategory(), Collectors.toList()));
      rechteMaps.put(school, new ConcurrentHashMap<>(map));
    }
    return rechteMaps.get(school);
  }

  public String rechteChange(RechteCategoryDto r, LettoToken token) {
    Map<Integer, List<RechteCategoryDto>> rechteMap = loadRechte(token.getSchool());
    // The remote update runs first; if it throws, the cache stays untouched.
    ds(token).category.changeRechte(r);
    // A category without cached permissions gets an empty Vector, so the list handed to Listen.add
    // is never null.
    if (!rechteMap.containsKey(r.getIdCategory()))
      rechteMap.put(r.getIdCategory(), new Vector<>());
    Listen.add(rechteMap.get(r.getIdCategory()), r);
    return "";
  }

  private RestLettoDataService ds(LettoToken token) { return microServiceConfiguration.getDataService(token); }

  public int rechteAdd(RechteCategoryDto r, LettoToken token) {
    Map<Integer, List<RechteCategoryDto>> rechteMap = loadRechte(token.getSchool());
    // The id assigned by the data service is copied onto r before the cached list is searched, so
    // both the lookup and the stored entry carry the new id.
    int id = ds(token).category.addRechte(r).getData();
    if (!rechteMap.containsKey(r.getIdCategory()))
      rechteMap.put(r.getIdCategory(), new Vector<>());
    List<RechteCategoryDto> list = rechteMap.get(r.getIdCategory());
    r.setId(id);
    int ind = list.indexOf(r);
    if (ind > 0)
      list.set(ind, r);
    else
      list.add(r);
    return id;
  }

  public String rechteRemove(RechteCategoryDto r, LettoToken token) {
    Map<Integer, List<RechteCategoryDto>> rechteMap = loadRechte(token.getSchool());
    // Removal from the cache is skipped when the category was never cached; the remote delete has
    // already run by then.
    ds(token).category.deleteRechte(r);
    if (rechteMap.containsKey(r.getIdCategory()))
      Listen.remove(rechteMap.get(r.getIdCategory()), List.of(r));
    return "";
  }

  /**
   * Recht des angemeldeten Benutzers für eine Kategorie suchen
   */
  public RechteCategoryDto findRecht(int idCat, LettoToken token) {
    int idUser = token.getIdUser();
    Map<Integer, List<RechteCategoryDto>> rechteMap = loadRechte(token.getSchool());
    try {
      // Looks in the category's list for the entry whose user id equals the token's user; a
      // missing category or no match ends in the catch and yields null.
      RechteCategoryDto r = Listen.get(rechteMap.get(idCat), idUser, RechteCategoryDto::getIdUser);
      // A fresh DTO is returned, so callers cannot alter the cached entry.
      return new RechteCategoryDto(r.getId(), r.getIdUser(), r.getIdCategory(), r.isChange(), r.isDelete(), r.isInsert(), r.getUser());
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Alle Rechte für eine Kategorie finden
   */
  public List<RechteCategoryDto> findRechteForCategory(int idCategory,LettoToken token) {
    Map<Integer, List<RechteCategoryDto>> rechteMap = loadRechte(token.getSchool());
    // Unknown categories get an empty list registered, so later writes find a list; the returned
    // result is then empty.
    if (!rechteMap.containsKey(idCategory))
      rechteMap.put(idCategory, new Vector<>());
    return rechteMap.get(idCategory).stream().map(r -> {
      return new RechteCategoryDto(r.getId(), r.getIdUser(), r.getIdCategory(), r.isChange(), r.isDelete(), r.isInsert(), r.getUser());
    }).collect(Collectors.toList());
  }

  /**
   * FIndet neue Rechte aus der Datenbank für die Kategorie
   *
   * @return Neue Daten aus der Datenbank für die Kategorien ohne Aktualisieren des
   * Hasmaps
   */
  public List<RechteCategoryDto> findRechteForCategoryFromDatabase(int idCategory,LettoToken token) {
    return ds(token).category.loadRechteForCategory(idCategory).getData();
  }

  /**
   * Ändert die Rechte für eine Kategorie
   */
  public String changeRechteForCategory(int idCateg, List<RechteCategoryDto> rechte, LettoToken token) {
    Map<Integer, List<RechteCategoryDto>> rechteMap = loadRechte(token.getSchool());

    // Rechte rausfiltern, die nicht für die Kategorie gedacht sind
    Listen.removeNotContaing(rechte, idCateg, RechteCategoryDto::getIdCategory);

    // Doppelte Rechte entfernen
    rechte = Listen.removeElementsNonUnique(rechte, false);

    // Despite the name, dbRechte holds copies of the cached entries, not a fresh database read.
    List<RechteCategoryDto> dbRechte = findRechteForCategory(idCateg,token);

    // Unterschied
    ChangeLists<RechteCategoryDto> ret = Listen.detectChanges(rechte, dbRechte, RechteCategoryDto::changed);

    // Recht Liste aktuallisieren
    List<RechteCategoryDto> liste = rechteMap.get(idCateg);
    if (liste == null)
      liste = new Vector<>();
    Listen.change(liste, ret.getChange());
    Listen.remove(liste, ret.getDel());
    liste.addAll(ret.getAdd());

    // Datenbank aktualisieren
    RestCategory data = ds(token).category;
    ret.getChange().forEach(r -> data.changeRechte(r));
    ret.getAdd().forEach(r -> {
      // Ids assigned by the data service are written back onto the added DTOs.
      Integer x = data.addRechte(r).getData();
      r.setId(x);
    });
    ret.getDel().forEach(r -> data.deleteRechte(r));

    // After all writes, the category's cache entry is replaced with the database's list, so the
    // cache ends up matching what the data service stored, including the ids assigned above.
    loadRechte(token.getSchool()).put(idCateg, findRechteForCategoryFromDatabase(idCateg,token));

    return "";
  }

  private void addToHash(int idCategory, RechteCategoryDto recht, LettoToken token) {
    // Entries without a positive id are ignored.
    if (recht.getId() <= 0)
      return;
    List<RechteCategoryDto> r = findRechteForCategory(idCategory,token);
    Listen.add(r, recht);
  }

  private void removeFromHash(int idCategory, RechteCategoryDto recht, LettoToken token) {
    // Entries without a positive id are ignored.
    if (recht.getId() <= 0)
      return;
    List<RechteCategoryDto> r = findRechteForCategory(idCategory, token);
    Listen.add(r, recht);

  }


}
