// HTTP client of the edit service itself (another server's edit service): its list of schools.
package at.letto.edit.restclient;

import at.letto.setup.dto.ServiceSchuleDto;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;

public class EditService {

    private final String server;

    public EditService(String server) {
        this.server = server;
    }

    public List<ServiceSchuleDto> getSchulen() throws IOException, InterruptedException {
        HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(3)).build();
        HttpRequest request = HttpRequest.newBuilder(URI.create(server + "/edit/open/loadSchulen"))
                .timeout(Duration.ofSeconds(10))
                .header("Accept", "application/json")
                .GET().build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new IOException("loadSchulen from " + server + ": HTTP " + response.statusCode());
        return new ObjectMapper().readValue(response.body(), new TypeReference<List<ServiceSchuleDto>>() {});
    }
}
