/*
 * Caches tests per school through the Cache base, fetching the full test from the data service on
 * a miss and, on removal, also asking the server service for the token's school to clear its copy.
 */
package at.letto.lettoedit.service.testservice.cache;

import at.letto.edit.restclient.LettoServerService;
import at.letto.globalinterfaces.IdEntity;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.lettoedit.tools.Cache;
import at.letto.security.LettoToken;
import at.letto.tools.rest.DtoAndMsg;

public class CacheTest<T extends IdEntity> extends Cache<T> {

    public CacheTest(int maxSize, MicroServiceConfiguration microServiceConfiguration) {
        super(maxSize, microServiceConfiguration);
    }

    @Override
    public T loadData(int id, LettoToken token) {
        return (T) DtoAndMsg.get(microServiceConfiguration.getDataService(token).tests.loadTestFull(id));
    }

    @Override
    public void remove(int id, LettoToken token) {
        // The local entry is dropped first, then the remote clear is sent with the token's school
        // and raw token string.
        super.remove(id,token);
        LettoServerService lettoService = new LettoServerService(token.getSchool());
        lettoService.clearTestCache(id,token.getToken());
    }
}
