/*
 * Checks that a Kennlinie saved through the teacher API is written as a JSON file and comes back
 * from the load grouped by variable name. It also checks that a name climbing out of the folder is
 * refused without writing any file.
 */
package at.letto.lettoedit.category;

import at.letto.lettoedit.EditTestBase;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

/** Kennlinien are JSON files in the school's folder. */
class KennlinienTest extends EditTestBase {

    /**
     * Root the saved file is looked for under; school demo, varName Dioden and name 1N4148 give
     * demo/Dioden/1N4148.json.
     */
    Path projekte = Path.of("/opt/letto/kennlinien");

    @Test
    void saveAndLoad() throws Exception {
        data("/edit/api/teacher/save_kennlinie", teacher(), Map.of("name", "1N4148", "varName", "Dioden", "csv", "U;I\n0.6;0.01"));
        assertThat(projekte.resolve("demo/Dioden/1N4148.json")).exists();
        JsonNode k = data("/edit/api/teacher/load_kennlinien", teacher(), "");
        assertThat(k.get("Dioden")).hasSize(1);
        // Each entry under a variable name is itself a JSON string, so it is parsed again before
        // its csv field is compared.
        assertThat(mapper.readTree(k.get("Dioden").get(0).asText()).get("csv").asText()).isEqualTo("U;I\n0.6;0.01");

        // The name ../../../x would resolve three folders up, so the save must fail with the
        // write-error key.
        assertThat(error("/edit/api/teacher/save_kennlinie", teacher(), Map.of("name", "../../../x", "varName", "Dioden", "csv", "")))
                .isEqualTo("err.msg.kennlinie.write-error");
        // normalize folds the .. segments so the real target is checked:
        // /opt/letto/kennlinien/demo/Dioden/../../../x.json becomes /opt/letto/x.json.
        assertThat(projekte.resolve("demo/Dioden/../../../x.json").normalize()).doesNotExist();
    }
}
