/*
 * Keeps an in-memory list of schools gathered from a fixed set of remote servers. init runs
 * loadSchools once after injection, and the scheduler repeats it every ten minutes. Each run
 * queries every server through an EditService client, turns each school it returns into a
 * SchoolInfoDto, and appends two static local entries. The run then replaces the schools field
 * with the new list in a single assignment, and readers get whichever list was last assigned
 * through the Lombok getter.
 */
package at.letto.lettoedit.service;

import at.letto.edit.dto.SchoolInfoDto;
import at.letto.edit.restclient.EditService;
import at.letto.lettoedit.config.MicroServiceConfiguration;
import at.letto.setup.dto.ServiceSchuleDto;

import jakarta.annotation.PostConstruct;

import java.util.List;
import java.util.Vector;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

@Service
public class AppService {

    @Autowired
    MicroServiceConfiguration mc;

    @Getter
    private List<SchoolInfoDto> schools = new Vector<>();

    @PostConstruct
    public void init(){
        loadSchools();
    }
    /**
     * 600000 ms is 600 s, which is ten minutes; with a fixed rate the interval is counted between
     * run starts.
     */
    @Scheduled(fixedRate = 600000) // Alle 10 Min
    public void loadSchools() {
        String[] servers = {
                "https://school01.example",
                "https://school02.example",
                "https://school03.example",
                "https://school04.example",
                "https://school05.example",
                "https://school06.example",
                "https://school07.example",
                "https://school08.example",
                "https://school09.example",
                "https://school10.example",
                "https://school11.example",
                "https://school12.example",
                "https://school13.example",
                "https://school14.example",
                "https://school15.example",
                "https://school16.example",
                "https://school17.example",
                "https://school18.example",
                "https://school19.example",
                "https://school20.example",
                "https://school21.example",
                "https://school22.example",
                "https://school23.example"
        };
        // A fresh list is built every run, so a server that fails or answers null this time is
        // simply absent until a later run reaches it.
        List<SchoolInfoDto> schulList = new Vector<>();
        for(String server : servers){
            EditService editService = new EditService(server);
            try {
                List<ServiceSchuleDto> schulen = editService.getSchulen();
                // Each school becomes an entry whose URI is the server it came from, with the
                // three trailing fields left empty.
                if(schulen!=null) schulen.forEach(s -> {
                    SchoolInfoDto schule = new SchoolInfoDto(s.getSchulname(),s.getShortname(),server,"","","");
                    schulList.add(schule);
                });
            } catch (Exception e) {}
        }
        // Static schools are added before the swap, so they come last and no reader sees a list
        // without them.
        addStaticSchools(schulList);
        schools = schulList;
    }

    /**
     * The parameter order here (uri before shortName) differs from the constructor's (shortName
     * before uri); the call below reorders them, so callers must follow this method's order.
     */
    private void addSchool(List<SchoolInfoDto> list, String name, String uri, String shortName, String pLogin,String pEdit, String pQuestion) {
        SchoolInfoDto schule = new SchoolInfoDto(name,shortName,uri,pLogin,pEdit,pQuestion);
        list.add(schule);
    }

    private void addStaticSchools(List<SchoolInfoDto> list) {
        // Both static entries point at localhost; only the second sets the three trailing fields,
        // while the first leaves them empty like the remote ones.
        addSchool(list,"Localhost Schule A","https://localhost","htlstp","","","");
        addSchool(list,"Localhost Schule B","https://localhost","tgm", "8095","8103","8102");
    }

}
