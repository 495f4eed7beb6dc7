/*
 * Supplies the Cache base class with its loader. loadData fetches the assessment schema for a
 * teacher-class id from the data service of the token's school and casts it to T.
 */
package at.letto.lettoedit.service.beurteilung;

import at.letto.globalinterfaces.IdEntity;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.tools.Cache;
import at.letto.security.LettoToken;

/**
 * Cache für Beurteilungsschemata, geladen über die Id der LehrerKlasse
 */
public class BeurtConfigCache<T extends IdEntity> extends Cache<T> {

  public BeurtConfigCache(int maxSize, MicroServiceConfiguration microServiceConfiguration) {
    super(maxSize, microServiceConfiguration);
  }

  @Override
  public T loadData(int id, LettoToken token) {
    return (T) microServiceConfiguration.getDataService(token).beurtConfig.loadSchemaByLehrerKlasse(id).getData();
  }

}
