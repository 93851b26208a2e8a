/*
 * Converts between PlayerLeafState records and one YAML file. load parses the whole file into a
 * map keyed by UUID text and rebuilds one record per entry. save builds the same map shape from
 * the records and overwrites the file. The five field keys must match in both methods, and
 * first-join is written as Instant text so Instant.parse can read it back.
 */
package games.dmg.leaf;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/** Reads and writes player states as UTF-8 YAML, one map of fields under each player's UUID. */
public final class YamlLeafStateRepository {
    private final Path file;

    public YamlLeafStateRepository(Path file) {
        this.file = file;
    }

    /** A missing file holds no players; a file that is not such YAML fails with an IOException. */
    @SuppressWarnings("unchecked")
    public List<PlayerLeafState> load() throws IOException {
        List<PlayerLeafState> states = new ArrayList<>();
        if (!Files.exists(file)) {
            return states;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // A wrong shape shows up as a RuntimeException: a non-map top level, a missing flag
            // unboxed to null, bad Instant or UUID text, or a YAML syntax error.
            Map<String, Map<String, Object>> players = new Yaml().load(reader);
            // SnakeYAML returns null for an empty file, which yields no players.
            if (players != null) {
                players.forEach((id, fields) -> states.add(new PlayerLeafState(UUID.fromString(id),
                        (String) fields.get("latest-name"), (List<String>) fields.get("known-names"),
                        Instant.parse((String) fields.get("first-join")), (Boolean) fields.get("opted-in"),
                        (Boolean) fields.get("locked"))));
            }
        } catch (RuntimeException exception) {
            // Wrapping every parse failure in IOException gives callers one checked type to
            // handle. The file itself is not touched.
            throw new IOException("Malformed Leaf state file " + file + ": " + exception, exception);
        }
        return states;
    }

    public void save(List<PlayerLeafState> states) throws IOException {
        Map<String, Object> players = new LinkedHashMap<>();
        for (PlayerLeafState state : states) {
            Map<String, Object> fields = new LinkedHashMap<>();
            fields.put("latest-name", state.latestName());
            fields.put("known-names", state.knownNames());
            fields.put("first-join", state.firstJoin().toString());
            fields.put("opted-in", state.optedIn());
            fields.put("locked", state.locked());
            players.put(state.playerId().toString(), fields);
        }
        DumperOptions options = new DumperOptions();
        // Block style writes one field per line, for example "latest-name: Steve", which the tests
        // search for.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        // toAbsolutePath ensures a bare relative file name still has a parent directory to create,
        // since getParent of a plain name is null.
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            new Yaml(options).dump(players, writer);
        }
    }
}
