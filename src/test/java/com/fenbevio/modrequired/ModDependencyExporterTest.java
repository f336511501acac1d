/*
 * Tests ModDependencyExporter.export against a fixed mod list by reading back the JSON, HTML, DOT
 * and summary files it writes under dir/language/. The fixture includes the Minecraft and NeoForge
 * entries, references to them in other letter case, and a dependency on an id that is not
 * installed, so the assertions pin which mods and edges the export keeps. ModList is a static
 * singleton, so fillModList resets it before each test, and one test replaces it partway through.
 * Further tests pin how language codes are cleaned up and defaulted, and the order of the returned
 * file names.
 */
package com.fenbevio.modrequired;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import example.ExampleHost.Dependency;
import example.ExampleHost.InstalledMod;
import net.neoforged.fml.ModList;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModDependencyExporterTest {
    /**
     * JUnit gives each test a fresh empty directory, so files from one test's export can never
     * satisfy another test's assertions.
     */
    @TempDir
    Path dir;

    /**
     * Only the id and the type vary between fixture edges; the range, ordering and side are fixed
     * values.
     */
    private static Dependency dep(String modId, String type) {
        return new Dependency(modId, type, "[1,)", "NONE", "BOTH");
    }

    private static InstalledMod mod(String modId, String name, Dependency... dependencies) {
        return new InstalledMod(modId, name, "1.0", List.of(dependencies));
    }

    /**
     * Resets the shared ModList before each test, because summaryRanksAndListsModsOrSaysNone
     * replaces it with gamma alone.
     */
    @BeforeEach
    void fillModList() {
        ModList.get().setMods(List.of(
            mod("Minecraft", "Minecraft"),
            mod("NeoForge", "NeoForge", dep("core", "REQUIRED")),
            mod("core", "Core <&\"> Lib", dep("MINECRAFT", "REQUIRED")),
            mod("alpha", "Alpha", dep("core", "REQUIRED"), dep("core", "OPTIONAL"), dep("neoforge", "REQUIRED"),
                dep("missing", "REQUIRED")),
            mod("beta", "Beta", dep("core", "INCOMPATIBLE"), dep("alpha", "DISCOURAGED")),
            mod("gamma", "Gamma")));
    }

    private String read(String language, String file) throws IOException {
        return Files.readString(dir.resolve(language).resolve(file));
    }

    /**
     * Collects the modId of each edge object in the named array and keeps order and duplicates, so
     * two edges to the same mod show up twice.
     */
    private static List<String> ids(JsonObject mod, String field) {
        return StreamSupport.stream(mod.getAsJsonArray(field).spliterator(), false)
            .map(edge -> edge.getAsJsonObject().get("modId").getAsString())
            .toList();
    }

    @Test
    void jsonHoldsLoadedModsAndEdgesFromPrerequisiteToDependent() throws IOException {
        ModDependencyExporter.export(dir, List.of("en_us"));
        JsonObject json = JsonParser.parseString(read("en_us", "moddeps.json")).getAsJsonObject();
        // 4 mods are expected because Minecraft and NeoForge are left out. 4 edges are expected:
        // alpha to core twice, beta to core and beta to alpha. NeoForge to core goes with its
        // source, and core to MINECRAFT, alpha to neoforge and alpha to missing are not counted,
        // since their targets are a loader id in some letter case or are not installed.
        assertEquals(4, json.get("modCount").getAsInt());
        assertEquals(4, json.get("dependencyEdgeCount").getAsInt());
        Map<String, JsonObject> mods = StreamSupport.stream(json.getAsJsonArray("mods").spliterator(), false)
            .map(JsonElement::getAsJsonObject)
            .collect(Collectors.toMap(mod -> mod.get("modId").getAsString(), mod -> mod));
        assertEquals(List.of("alpha", "beta", "core", "gamma"), mods.keySet().stream().sorted().toList());
        assertEquals("Core <&\"> Lib", mods.get("core").get("name").getAsString());
        assertEquals(List.of("core", "core"), ids(mods.get("alpha"), "dependencies"));
        // dependedOnBy keeps one entry per edge, so alpha's required and optional edges to core
        // list alpha twice.
        assertEquals(List.of("alpha", "alpha", "beta"), ids(mods.get("core"), "dependedOnBy"));
        // Core's only declared edge, to MINECRAFT, is dropped, which leaves an empty list.
        assertEquals(List.of(), ids(mods.get("core"), "dependencies"));
        // Unlike dependedOnBy, reverseDependencies names each dependent once per prerequisite:
        // core's dependents alpha, alpha, beta become alpha, beta.
        assertEquals(JsonParser.parseString("{\"alpha\": [\"beta\"], \"core\": [\"alpha\", \"beta\"]}"),
            json.get("reverseDependencies"));
    }

    @Test
    void dotArrowsRunToDependentStyledByType() throws IOException {
        ModDependencyExporter.export(dir, List.of("en_us"));
        String dot = read("en_us", "moddeps.dot");
        // Arrows run from the prerequisite to the dependent. The trailing newline here pins that a
        // Required edge carries a label and no style, while Optional is dashed and Incompatible
        // and Discouraged are dotted.
        assertTrue(dot.contains("\"core\" -> \"alpha\" [label=\"Required\"];\n"), dot);
        assertTrue(dot.contains("\"core\" -> \"alpha\" [label=\"Optional\", style=dashed];"), dot);
        assertTrue(dot.contains("\"core\" -> \"beta\" [label=\"Incompatible\", style=dotted];"), dot);
        assertTrue(dot.contains("\"alpha\" -> \"beta\" [label=\"Discouraged\", style=dotted];"), dot);
    }

    @Test
    void summaryRanksAndListsModsOrSaysNone() throws IOException {
        ModDependencyExporter.export(dir, List.of("en_us"));
        String summary = read("en_us", "moddeps-summary.txt");
        // endsWith pins both the order and the content of the last three sections. core has 3
        // dependents because every edge counts: two from alpha and one from beta. alpha counts as
        // having several prerequisites even though both of its edges go to the same mod.
        // Prerequisites are ordered by id, with Optional before Required for the same id. core is
        // listed without prerequisites because its MINECRAFT edge is dropped.
        assertTrue(summary.endsWith("""
            Most depended-on mods
            - core: dependents: 3
            - alpha: dependents: 1

            Mods with several prerequisites
            - alpha (Alpha)
              Prerequisites: core [Optional], core [Required]
            - beta (Beta)
              Prerequisites: alpha [Discouraged], core [Incompatible]

            Mods without prerequisites
            - core (Core <&"> Lib)
            - gamma (Gamma)
            """), summary);

        // With gamma alone there are no edges, so both ranked sections print a single None line
        // instead of being left empty.
        ModList.get().setMods(List.of(mod("gamma", "Gamma")));
        ModDependencyExporter.export(dir, List.of("en_us"));
        assertTrue(read("en_us", "moddeps-summary.txt").contains("""
            Most depended-on mods
            - None

            Mods with several prerequisites
            - None
            """));
    }

    @Test
    void htmlEscapesNamesAndTagsChinese() throws IOException {
        ModDependencyExporter.export(dir, List.of("en_us", "zh_cn"));
        String html = read("en_us", "moddeps.html");
        // The display name's <, &, quote and > must appear only as HTML entities.
        assertTrue(html.contains("Core &lt;&amp;&quot;&gt; Lib"), html);
        assertFalse(html.contains("Core <&"), html);
        // Each language's page is expected to declare its own lang, with the zh_cn code written as
        // zh-CN.
        assertTrue(read("zh_cn", "moddeps.html").contains("<html lang=\"zh-CN\">"));
    }

    @Test
    void languagesAreNormalizedOrDefaultToBoth() throws IOException {
        // Codes are trimmed, lower-cased and deduplicated in first-seen order: " EN_US", "en_us",
        // "zh_cn" gives en_us, zh_cn.
        assertEquals(List.of("en_us", "zh_cn"),
            ModDependencyExporter.export(dir, List.of(" EN_US", "en_us", "zh_cn")).languageCodes());
        // A list with no known code, such as fr_fr alone, falls back to both languages with zh_cn
        // first, just as an empty list does.
        assertEquals(List.of("zh_cn", "en_us"), ModDependencyExporter.export(dir, List.of("fr_fr")).languageCodes());
        ModDependencyExporter.ExportResult result = ModDependencyExporter.export(dir, List.of());
        assertEquals(List.of("zh_cn", "en_us"), result.languageCodes());
        // fileNames are paths relative to dir, grouped by language, with the files in the order
        // json, html, dot, summary within each group.
        assertEquals(Stream.of("zh_cn", "en_us")
            .flatMap(language -> Stream.of("moddeps.json", "moddeps.html", "moddeps.dot", "moddeps-summary.txt")
                .map(file -> language + "/" + file))
            .toList(), result.fileNames());
    }

    @Test
    void noOutputShowsARawKey() throws IOException {
        // A null list also defaults to both languages; any text containing moddeps.export. in a
        // written file is treated as a key that was left untranslated.
        for (String file : ModDependencyExporter.export(dir, null).fileNames()) {
            assertFalse(Files.readString(dir.resolve(file)).contains("moddeps.export."), file);
        }
    }
}
