/*
 * Builds a snapshot of the loaded NeoForge mods and the dependencies between them. It writes that
 * snapshot as JSON, an HTML report, a Graphviz DOT graph and a plain-text summary for each
 * selected language. export normalizes the language list and calls collectGraph once. For each
 * language it loads a Lang table from bundled JSON resources and passes the same ModGraph to the
 * four builders. Edges point from the prerequisite mod to the mod that declares it, and mapEdges
 * regroups them into per-dependent and per-dependency lists for the builders. All text is
 * assembled by hand in StringBuilders, with json, esc and dotString doing the escaping.
 */
package com.fenbevio.modrequired;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.neoforged.fml.ModList;
import net.neoforged.neoforgespi.language.IModInfo;

/**
 * Static-only utility: the private constructor blocks instances, and every entry point goes
 * through export.
 */
public final class ModDependencyExporter {
    /**
     * Written unquoted into the JSON output and printed in the summary header, so it must stay a
     * plain integer.
     */
    private static final int SCHEMA_VERSION = 1;
    private static final String JSON_FILE = "moddeps.json";
    private static final String HTML_FILE = "moddeps.html";
    private static final String DOT_FILE = "moddeps.dot";
    private static final String SUMMARY_FILE = "moddeps-summary.txt";
    /**
     * Matched against lowercased mod ids in isExcludedMod, so these entries must be lowercase; an
     * id such as "Minecraft" is excluded as well.
     */
    private static final Set<String> EXCLUDED_MOD_IDS = Set.of("minecraft", "neoforge");

    /**
     * Used only to build the names reported in ExportResult; it must list the same files that
     * export writes for each language, or the reported list will not match the disk.
     */
    private static final List<String> OUTPUT_FILES = List.of(
        JSON_FILE,
        HTML_FILE,
        DOT_FILE,
        SUMMARY_FILE
    );

    /**
     * Private so the class cannot be instantiated.
     */
    private ModDependencyExporter() {
    }

    /**
     * Creates the output directory, then writes one subdirectory per language holding four files.
     * Returns the directory, the languages actually used and the relative paths it wrote. Any
     * IOException from directory creation, resource loading or writing aborts the rest of the run.
     */
    public static ExportResult export(Path outputDirectory, List<String> languageCodes) throws IOException {
        Files.createDirectories(outputDirectory);

        // Collected once before the loop, so every language gets identical data and the same
        // generatedAt timestamp.
        ModGraph graph = collectGraph();
        List<String> normalizedLanguages = normalizeLanguages(languageCodes);
        List<String> generatedFiles = new ArrayList<>();

        for (String languageCode : normalizedLanguages) {
            // Throws IOException when the language resource is absent; files already written for
            // earlier languages stay on disk.
            Lang lang = Lang.load(languageCode);
            Path languageDirectory = outputDirectory.resolve(languageCode);
            Files.createDirectories(languageDirectory);

            // Files.writeString with no options creates or truncates, so a rerun overwrites the
            // previous export in place.
            Files.writeString(languageDirectory.resolve(JSON_FILE), buildJson(graph, lang), StandardCharsets.UTF_8);
            Files.writeString(languageDirectory.resolve(HTML_FILE), buildHtml(graph, lang), StandardCharsets.UTF_8);
            Files.writeString(languageDirectory.resolve(DOT_FILE), buildDot(graph, lang), StandardCharsets.UTF_8);
            Files.writeString(languageDirectory.resolve(SUMMARY_FILE), buildSummary(graph, lang), StandardCharsets.UTF_8);

            // Paths are relative to outputDirectory and joined with "/", for example
            // "en_us/moddeps.json".
            for (String fileName : OUTPUT_FILES) {
                generatedFiles.add(languageCode + "/" + fileName);
            }
        }

        return new ExportResult(outputDirectory, normalizedLanguages, generatedFiles);
    }

    /**
     * Trims, lowercases and de-duplicates the codes, keeping only zh_cn and en_us in first-seen
     * order. For example [" EN_US ", "fr_fr", "en_us"] gives ["en_us"]. A null or empty list, or
     * one with no supported code, falls back to both languages.
     */
    private static List<String> normalizeLanguages(List<String> languageCodes) {
        if (languageCodes == null || languageCodes.isEmpty()) {
            return List.of("zh_cn", "en_us");
        }

        List<String> normalized = new ArrayList<>();
        for (String languageCode : languageCodes) {
            // safe turns a null entry into "", which is then dropped by the check below.
            String code = safe(languageCode).trim().toLowerCase(Locale.ROOT);
            if (!code.equals("zh_cn") && !code.equals("en_us")) {
                continue;
            }
            if (!normalized.contains(code)) {
                normalized.add(code);
            }
        }

        // List.copyOf returns an unmodifiable list, which ExportResult then exposes to callers.
        return normalized.isEmpty() ? List.of("zh_cn", "en_us") : List.copyOf(normalized);
    }

    /**
     * Makes two passes over the mod list. The first registers every non-excluded mod as a node;
     * the second adds edges. The split lets the second pass check that a dependency is loaded no
     * matter where it sits in the list order.
     */
    private static ModGraph collectGraph() {
        Instant generatedAt = Instant.now();
        // TreeMap keeps nodes sorted by mod id; if two entries report the same id, the later put
        // replaces the earlier node.
        Map<String, ModNode> nodes = new TreeMap<>();
        List<DependencyEdge> edges = new ArrayList<>();

        for (IModInfo modInfo : ModList.get().getMods()) {
            String modId = safe(modInfo.getModId());
            if (isExcludedMod(modId)) {
                continue;
            }
            // String.valueOf turns a null version into the text "null" rather than failing.
            nodes.put(modId, new ModNode(
                modId,
                safe(modInfo.getDisplayName()),
                String.valueOf(modInfo.getVersion())
            ));
        }

        for (IModInfo modInfo : ModList.get().getMods()) {
            String dependentModId = safe(modInfo.getModId());
            if (isExcludedMod(dependentModId)) {
                continue;
            }

            for (IModInfo.ModVersion dependency : modInfo.getDependencies()) {
                String dependencyModId = safe(dependency.getModId());
                if (isExcludedMod(dependencyModId)) {
                    continue;
                }
                // Dependencies on mods that are not loaded are dropped, so every edge joins two
                // nodes present in the map.
                if (!nodes.containsKey(dependencyModId)) {
                    continue;
                }

                // A missing version range becomes the text "null" through String.valueOf;
                // appendEdgeChips hides that value in the HTML.
                edges.add(new DependencyEdge(
                    dependencyModId,
                    dependentModId,
                    String.valueOf(dependency.getType()),
                    String.valueOf(dependency.getVersionRange()),
                    String.valueOf(dependency.getOrdering()),
                    String.valueOf(dependency.getSide())
                ));
            }
        }

        // Gives a deterministic order for the DOT and mapEdges outputs. Duplicate edges are kept,
        // and because List.sort is stable, full ties keep the order in which mods were listed.
        edges.sort(Comparator
            .comparing(DependencyEdge::dependencyModId)
            .thenComparing(DependencyEdge::dependentModId)
            .thenComparing(DependencyEdge::type)
            .thenComparing(DependencyEdge::versionRange));

        return new ModGraph(generatedAt, nodes, edges);
    }

    /**
     * Emits the JSON document by hand. Header fields, labels, a sorted mods array with each mod's
     * prerequisites and dependents, then a reverseDependencies map from each prerequisite to its
     * dependent ids.
     */
    private static String buildJson(ModGraph graph, Lang lang) {
        Map<String, List<DependencyEdge>> dependenciesByDependent = graph.dependenciesByDependent();
        Map<String, List<DependencyEdge>> dependentsByDependency = graph.dependentsByDependency();

        // Only an initial capacity; the builder grows as needed.
        StringBuilder out = new StringBuilder(64 * 1024);
        out.append("{\n");
        // Numeric fields pass quoteValue=false so they are written as JSON numbers rather than
        // strings.
        jsonField(out, 1, "schemaVersion", String.valueOf(SCHEMA_VERSION), false, true);
        jsonField(out, 1, "language", lang.code(), true, true);
        jsonField(out, 1, "generatedAt", graph.generatedAt().toString(), true, true);
        jsonField(out, 1, "modCount", String.valueOf(graph.nodes().size()), false, true);
        jsonField(out, 1, "dependencyEdgeCount", String.valueOf(graph.edges().size()), false, true);
        // appendJsonLabels ends its last object with a comma, which the "mods" key that follows
        // relies on.
        appendJsonLabels(out, lang);

        indent(out, 1).append("\"mods\": [\n");
        // Values already come from a TreeMap in id order; the explicit sort keeps the order
        // independent of the map type.
        List<ModNode> nodes = new ArrayList<>(graph.nodes().values());
        nodes.sort(Comparator.comparing(ModNode::modId));

        for (int i = 0; i < nodes.size(); i++) {
            ModNode node = nodes.get(i);
            // Mods without edges get empty lists, so "dependencies" and "dependedOnBy" are always
            // present as arrays.
            List<DependencyEdge> dependencies = dependenciesByDependent.getOrDefault(node.modId(), List.of());
            List<DependencyEdge> dependents = dependentsByDependency.getOrDefault(node.modId(), List.of());

            indent(out, 2).append("{\n");
            jsonField(out, 3, "modId", node.modId(), true, true);
            jsonField(out, 3, "name", node.name(), true, true);
            jsonField(out, 3, "version", node.version(), true, true);

            indent(out, 3).append("\"dependencies\": [\n");
            for (int j = 0; j < dependencies.size(); j++) {
                // The last element gets no trailing comma, which keeps the array valid JSON.
                appendEdgeJson(out, dependencies.get(j), true, lang, j < dependencies.size() - 1);
            }
            indent(out, 3).append("],\n");

            indent(out, 3).append("\"dependedOnBy\": [\n");
            for (int j = 0; j < dependents.size(); j++) {
                appendEdgeJson(out, dependents.get(j), false, lang, j < dependents.size() - 1);
            }
            // Last key of the mod object, so no comma follows.
            indent(out, 3).append("]\n");

            indent(out, 2).append("}");
            if (i < nodes.size() - 1) {
                out.append(',');
            }
            out.append('\n');
        }
        indent(out, 1).append("],\n");

        indent(out, 1).append("\"reverseDependencies\": {\n");
        // Keys are only mods that at least one other mod depends on; mods nobody depends on are
        // absent from this map.
        List<String> dependencyIds = new ArrayList<>(dependentsByDependency.keySet());
        Collections.sort(dependencyIds);
        for (int i = 0; i < dependencyIds.size(); i++) {
            String dependencyId = dependencyIds.get(i);
            // distinct collapses repeated edges from the same dependent. If b declares a twice,
            // the entry for "a" lists "b" once, while a's dependedOnBy array in mods still shows
            // both edges.
            List<String> dependents = dependentsByDependency.getOrDefault(dependencyId, List.of()).stream()
                .map(DependencyEdge::dependentModId)
                .distinct()
                .sorted()
                .toList();

            indent(out, 2).append(json(dependencyId)).append(": ");
            appendStringArray(out, dependents);
            if (i < dependencyIds.size() - 1) {
                out.append(',');
            }
            out.append('\n');
        }
        indent(out, 1).append("}\n");

        out.append("}\n");
        return out.toString();
    }

    /**
     * Writes two objects of localized text: UI labels and descriptions of the four dependency
     * types. Both close with a trailing comma for the section that follows.
     */
    private static void appendJsonLabels(StringBuilder out, Lang lang) {
        indent(out, 1).append("\"labels\": {\n");
        jsonField(out, 2, "title", lang.t("moddeps.export.title"), true, true);
        jsonField(out, 2, "mods", lang.t("moddeps.export.mods"), true, true);
        jsonField(out, 2, "dependencyEdges", lang.t("moddeps.export.dependency_edges"), true, true);
        jsonField(out, 2, "prerequisites", lang.t("moddeps.export.prerequisites"), true, true);
        jsonField(out, 2, "dependents", lang.t("moddeps.export.dependents"), true, true);
        jsonField(out, 2, "required", lang.typeLabel("required"), true, true);
        jsonField(out, 2, "optional", lang.typeLabel("optional"), true, true);
        jsonField(out, 2, "incompatible", lang.typeLabel("incompatible"), true, true);
        // Last field of the object, so comma is false.
        jsonField(out, 2, "discouraged", lang.typeLabel("discouraged"), true, false);
        indent(out, 1).append("},\n");

        indent(out, 1).append("\"dependencyTypeDescriptions\": {\n");
        jsonField(out, 2, "required", lang.typeDescription("required"), true, true);
        jsonField(out, 2, "optional", lang.typeDescription("optional"), true, true);
        jsonField(out, 2, "incompatible", lang.typeDescription("incompatible"), true, true);
        jsonField(out, 2, "discouraged", lang.typeDescription("discouraged"), true, false);
        indent(out, 1).append("},\n");
    }

    /**
     * dependencyView picks which end of the edge is named. true shows the prerequisite, for a
     * mod's dependencies list; false shows the dependent, for dependedOnBy. The raw type string
     * and its localized label are both written.
     */
    private static void appendEdgeJson(StringBuilder out, DependencyEdge edge, boolean dependencyView, Lang lang, boolean trailingComma) {
        String typeKey = dependencyTypeKey(edge.type());
        indent(out, 4).append("{\n");
        if (dependencyView) {
            jsonField(out, 5, "modId", edge.dependencyModId(), true, true);
        } else {
            jsonField(out, 5, "modId", edge.dependentModId(), true, true);
        }
        jsonField(out, 5, "type", edge.type(), true, true);
        jsonField(out, 5, "typeLabel", lang.typeLabel(typeKey), true, true);
        jsonField(out, 5, "versionRange", edge.versionRange(), true, true);
        jsonField(out, 5, "ordering", edge.ordering(), true, true);
        jsonField(out, 5, "side", edge.side(), true, false);
        indent(out, 4).append("}");
        if (trailingComma) {
            out.append(',');
        }
        out.append('\n');
    }

    /**
     * Produces a single self-contained HTML page with inline CSS and script. It has summary cards,
     * a glossary, a searchable table of mods and a collapsible per-prerequisite list. All dynamic
     * text goes through esc or attr.
     */
    private static String buildHtml(ModGraph graph, Lang lang) {
        Map<String, List<DependencyEdge>> dependenciesByDependent = graph.dependenciesByDependent();
        Map<String, List<DependencyEdge>> dependentsByDependency = graph.dependentsByDependency();
        List<ModNode> nodes = new ArrayList<>(graph.nodes().values());
        nodes.sort(Comparator.comparing(ModNode::modId));

        StringBuilder out = new StringBuilder(128 * 1024);
        out.append("<!doctype html>\n");
        out.append("<html lang=\"").append(attr(lang.htmlLang())).append("\">\n<head>\n");
        out.append("<meta charset=\"utf-8\">\n");
        out.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n");
        out.append("<title>").append(esc(lang.t("moddeps.export.title"))).append("</title>\n");
        out.append("<style>\n");
        out.append(":root{font-family:system-ui,-apple-system,Segoe UI,sans-serif;color:#172033;background:#f5f7fb;}\n");
        out.append("body{margin:0;padding:24px;}main{max-width:1280px;margin:0 auto;}h1{margin:0 0 8px;}h2{margin-top:32px;}\n");
        out.append(".muted{color:#687086}.cards{display:grid;grid-template-columns:repeat(auto-fit,minmax(180px,1fr));gap:12px;margin:20px 0;}\n");
        out.append(".card{background:white;border:1px solid #dde4f0;border-radius:14px;padding:16px;box-shadow:0 4px 14px rgba(21,33,54,.06)}\n");
        out.append(".num{font-size:28px;font-weight:750}.toolbar{position:sticky;top:0;background:#f5f7fb;padding:12px 0;z-index:2}\n");
        out.append("input{width:100%;box-sizing:border-box;border:1px solid #ccd6e5;border-radius:12px;padding:12px 14px;font-size:16px;}\n");
        out.append("table{width:100%;border-collapse:collapse;background:white;border:1px solid #dde4f0;border-radius:14px;overflow:hidden;}\n");
        out.append("th,td{text-align:left;vertical-align:top;border-bottom:1px solid #edf1f7;padding:10px;}th{background:#eef3fb;font-size:13px;text-transform:uppercase;letter-spacing:.03em;}\n");
        out.append("tr:last-child td{border-bottom:0}.mono{font-family:ui-monospace,SFMono-Regular,Menlo,Consolas,monospace}.chip{display:inline-block;margin:2px 4px 2px 0;padding:2px 7px;border-radius:999px;background:#eef3fb;border:1px solid #d7e2f2;font-size:12px}.required{background:#eef8ef}.optional{background:#fff8e8}.incompatible,.discouraged{background:#fff0f0}details{background:white;border:1px solid #dde4f0;border-radius:12px;margin:8px 0;padding:10px 12px}summary{cursor:pointer;font-weight:650}ul{margin:8px 0 4px 20px;padding:0}.hidden{display:none}\n");
        out.append(".glossary{background:white;border:1px solid #dde4f0;border-radius:14px;padding:16px}.glossary dt{font-weight:750;margin-top:10px}.glossary dd{margin:4px 0 10px 0;color:#4d5870}\n");
        out.append("</style>\n</head>\n<body>\n<main>\n");
        out.append("<h1>").append(esc(lang.t("moddeps.export.title"))).append("</h1>\n");
        out.append("<p class=\"muted\">").append(esc(lang.format("moddeps.export.generated_at", graph.generatedAt().toString()))).append(" ")
            .append(esc(lang.t("moddeps.export.edge_direction_text"))).append("</p>\n");
        out.append("<div class=\"cards\">\n");
        // Counts come straight from the graph: nodes and the full edge list, duplicates included.
        card(out, lang.t("moddeps.export.mods"), String.valueOf(graph.nodes().size()));
        card(out, lang.t("moddeps.export.dependency_edges"), String.valueOf(graph.edges().size()));
        // These are map sizes: the number of distinct mods with at least one prerequisite, and the
        // number with at least one dependent.
        card(out, lang.t("moddeps.export.mods_with_prerequisites"), String.valueOf(dependenciesByDependent.size()));
        card(out, lang.t("moddeps.export.prerequisite_mods"), String.valueOf(dependentsByDependency.size()));
        out.append("</div>\n");

        appendGlossary(out, lang);

        // The input calls filterRows on every keystroke; that function is defined in the script
        // block appended near the end of the page.
        out.append("<div class=\"toolbar\"><input id=\"search\" placeholder=\"")
            .append(attr(lang.t("moddeps.export.search_placeholder")))
            .append("\" oninput=\"filterRows()\"></div>\n");

        out.append("<h2>").append(esc(lang.t("moddeps.export.mod_details"))).append("</h2>\n");
        out.append("<table id=\"modTable\"><thead><tr><th>").append(esc(lang.t("moddeps.export.mod"))).append("</th><th>")
            .append(esc(lang.t("moddeps.export.version"))).append("</th><th>")
            .append(esc(lang.t("moddeps.export.prerequisites"))).append("</th><th>")
            .append(esc(lang.t("moddeps.export.dependents"))).append("</th></tr></thead><tbody>\n");
        for (ModNode node : nodes) {
            List<DependencyEdge> dependencies = dependenciesByDependent.getOrDefault(node.modId(), List.of());
            List<DependencyEdge> dependents = dependentsByDependency.getOrDefault(node.modId(), List.of());
            // Includes the ids on both ends of the mod's edges, so searching for a prerequisite's
            // id also matches the rows of mods that use it.
            String searchText = node.modId() + " " + node.name() + " " + node.version() + " "
                + dependencies.stream().map(DependencyEdge::dependencyModId).collect(Collectors.joining(" ")) + " "
                + dependents.stream().map(DependencyEdge::dependentModId).collect(Collectors.joining(" "));
            // Lowercased here because filterRows lowercases the query and matches by substring,
            // which makes the search case-insensitive.
            out.append("<tr data-search=\"").append(attr(searchText.toLowerCase(Locale.ROOT))).append("\">");
            out.append("<td><strong class=\"mono\">").append(esc(node.modId())).append("</strong><br><span class=\"muted\">")
                .append(esc(node.name())).append("</span></td>");
            out.append("<td class=\"mono\">").append(esc(node.version())).append("</td>");
            out.append("<td>");
            appendEdgeChips(out, dependencies, true, lang);
            out.append("</td><td>");
            appendEdgeChips(out, dependents, false, lang);
            out.append("</td></tr>\n");
        }
        out.append("</tbody></table>\n");

        out.append("<h2>").append(esc(lang.t("moddeps.export.prerequisite_view"))).append("</h2>\n");
        List<String> prerequisiteIds = new ArrayList<>(dependentsByDependency.keySet());
        Collections.sort(prerequisiteIds);
        for (String prerequisiteId : prerequisiteIds) {
            List<DependencyEdge> dependents = dependentsByDependency.getOrDefault(prerequisiteId, List.of());
            ModNode prerequisite = graph.nodes().get(prerequisiteId);
            String title = prerequisiteId;
            // The name is appended only when it differs from the id, to avoid titles like "foo -
            // foo".
            if (prerequisite != null && !Objects.equals(prerequisite.name(), prerequisiteId)) {
                title += " - " + prerequisite.name();
            }
            String searchText = title + " " + dependents.stream().map(DependencyEdge::dependentModId).collect(Collectors.joining(" "));
            // Carries data-search like the table rows, so the same filter hides or shows these
            // blocks.
            out.append("<details data-search=\"").append(attr(searchText.toLowerCase(Locale.ROOT))).append("\">");
            out.append("<summary><span class=\"mono\">").append(esc(title)).append("</span> <span class=\"muted\">(")
                .append(esc(lang.format("moddeps.export.dependents_count", String.valueOf(dependents.size())))).append(")</span></summary>\n<ul>\n");
            for (DependencyEdge edge : dependents) {
                ModNode dependent = graph.nodes().get(edge.dependentModId());
                String label = edge.dependentModId();
                if (dependent != null && !Objects.equals(dependent.name(), dependent.modId())) {
                    label += " - " + dependent.name();
                }
                out.append("<li><span class=\"mono\">").append(esc(label)).append("</span> ");
                appendTypeChip(out, edge, lang);
                out.append("</li>\n");
            }
            out.append("</ul></details>\n");
        }

        out.append("<script>\n");
        // An empty query is falsy, so toggle(..., false) shows everything. Otherwise any element
        // with data-search that lacks the query as a substring gets the hidden class.
        out.append("function filterRows(){const q=document.getElementById('search').value.trim().toLowerCase();document.querySelectorAll('[data-search]').forEach(el=>{el.classList.toggle('hidden',q&&!(el.dataset.search||'').includes(q));});}\n");
        out.append("</script>\n");
        out.append("</main>\n</body>\n</html>\n");
        return out.toString();
    }

    /**
     * Renders a definition list explaining edge direction, the two views and each of the four
     * dependency types, all in the current language.
     */
    private static void appendGlossary(StringBuilder out, Lang lang) {
        out.append("<section class=\"glossary\">\n");
        out.append("<h2>").append(esc(lang.t("moddeps.export.glossary"))).append("</h2>\n");
        out.append("<p class=\"muted\">").append(esc(lang.t("moddeps.export.glossary_intro"))).append("</p>\n");
        out.append("<dl>\n");
        glossaryItem(out, lang.t("moddeps.export.edge_direction"), lang.t("moddeps.export.edge_direction_description"));
        glossaryItem(out, lang.t("moddeps.export.prerequisites"), lang.t("moddeps.export.prerequisites_description"));
        glossaryItem(out, lang.t("moddeps.export.dependents"), lang.t("moddeps.export.dependents_description"));
        glossaryItem(out, lang.typeLabel("required"), lang.typeDescription("required"));
        glossaryItem(out, lang.typeLabel("optional"), lang.typeDescription("optional"));
        glossaryItem(out, lang.typeLabel("incompatible"), lang.typeDescription("incompatible"));
        glossaryItem(out, lang.typeLabel("discouraged"), lang.typeDescription("discouraged"));
        out.append("</dl>\n</section>\n");
    }

    /**
     * Escapes both term and description, since either can come from the language file.
     */
    private static void glossaryItem(StringBuilder out, String term, String description) {
        out.append("<dt>").append(esc(term)).append("</dt><dd>").append(esc(description)).append("</dd>\n");
    }

    /**
     * Writes a Graphviz digraph laid out left to right. There is one boxed node per mod and one
     * labelled edge per dependency, running from prerequisite to dependent.
     */
    private static String buildDot(ModGraph graph, Lang lang) {
        // Chooses the font name written into the graph, node and edge attributes: one name for
        // zh_cn, another for every other language.
        String fontName = lang.code().equals("zh_cn") ? "Microsoft YaHei" : "Arial";
        StringBuilder out = new StringBuilder(32 * 1024);
        out.append("digraph ModDependencies {\n");
        out.append("  graph [rankdir=LR, overlap=false, splines=true, label=").append(dotString(lang.t("moddeps.export.title")))
            .append(", labelloc=t, fontname=").append(dotString(fontName)).append("];\n");
        out.append("  node [shape=box, style=rounded, fontname=").append(dotString(fontName)).append("];\n");
        out.append("  edge [fontname=").append(dotString(fontName)).append("];\n\n");

        // Nodes are emitted in TreeMap id order, so output is stable between runs with the same
        // mods.
        for (ModNode node : graph.nodes().values()) {
            // dotString escapes the real newline to the DOT line-break sequence
            out.append("  ").append(dotId(node.modId())).append(" [label=")
                .append(dotString(node.modId() + "\n" + node.name())).append("];\n");
        }

        out.append('\n');
        // Every edge is drawn, duplicates included. The label is the localized type, and
        // styleForDot appends a line style inside the same attribute list.
        for (DependencyEdge edge : graph.edges()) {
            String typeKey = dependencyTypeKey(edge.type());
            out.append("  ").append(dotId(edge.dependencyModId())).append(" -> ").append(dotId(edge.dependentModId()))
                .append(" [label=").append(dotString(lang.typeLabel(typeKey))).append(styleForDot(edge.type())).append("];\n");
        }
        out.append("}\n");
        return out.toString();
    }

    /**
     * Plain-text report with totals, the 25 most depended-on mods, mods with more than one
     * prerequisite edge, and mods with none. Text is not escaped because the output is not markup.
     */
    private static String buildSummary(ModGraph graph, Lang lang) {
        Map<String, List<DependencyEdge>> dependenciesByDependent = graph.dependenciesByDependent();
        Map<String, List<DependencyEdge>> dependentsByDependency = graph.dependentsByDependency();

        // A mod is a key in dependenciesByDependent only if it declares at least one kept edge, so
        // absence means no prerequisites.
        List<ModNode> noPrerequisiteMods = graph.nodes().values().stream()
            .filter(node -> !dependenciesByDependent.containsKey(node.modId()))
            .sorted(Comparator.comparing(ModNode::modId))
            .toList();

        // Ordered by edge count descending, then id. For example a with 3 edges, c with 2 and b
        // with 2 come out as a, b, c. Counts are edges, so a prerequisite declared twice counts
        // twice.
        List<ModNode> multiPrerequisiteMods = graph.nodes().values().stream()
            .filter(node -> dependenciesByDependent.getOrDefault(node.modId(), List.of()).size() > 1)
            .sorted(Comparator.<ModNode>comparingInt(node -> dependenciesByDependent.getOrDefault(node.modId(), List.of()).size())
                .reversed()
                .thenComparing(ModNode::modId))
            .toList();

        // Ranks by number of edges pointing at each prerequisite, ties broken by id, and keeps at
        // most the first 25.
        List<Map.Entry<String, List<DependencyEdge>>> mostDependedOn = dependentsByDependency.entrySet().stream()
            .sorted(Comparator.<Map.Entry<String, List<DependencyEdge>>>comparingInt(entry -> entry.getValue().size())
                .reversed()
                .thenComparing(Map.Entry::getKey))
            .limit(25)
            .toList();

        StringBuilder out = new StringBuilder(16 * 1024);
        out.append(lang.t("moddeps.export.summary_title")).append('\n');
        out.append(lang.format("moddeps.export.generated_at", graph.generatedAt().toString())).append('\n');
        out.append(lang.t("moddeps.export.schema_version")).append(": ").append(SCHEMA_VERSION).append("\n\n");

        out.append(lang.t("moddeps.export.totals")).append('\n');
        out.append("- ").append(lang.t("moddeps.export.mods")).append(": ").append(graph.nodes().size()).append('\n');
        out.append("- ").append(lang.t("moddeps.export.dependency_edges")).append(": ").append(graph.edges().size()).append('\n');
        out.append("- ").append(lang.t("moddeps.export.mods_with_prerequisites")).append(": ").append(dependenciesByDependent.size()).append('\n');
        out.append("- ").append(lang.t("moddeps.export.mods_without_prerequisites")).append(": ").append(noPrerequisiteMods.size()).append('\n');
        out.append("- ").append(lang.t("moddeps.export.prerequisite_mods")).append(": ").append(dependentsByDependency.size()).append("\n\n");

        out.append(lang.t("moddeps.export.most_depended_on_mods")).append('\n');
        // Each section prints a localized "none" line instead of an empty heading.
        if (mostDependedOn.isEmpty()) {
            out.append("- ").append(lang.t("moddeps.export.none")).append('\n');
        } else {
            for (Map.Entry<String, List<DependencyEdge>> entry : mostDependedOn) {
                out.append("- ").append(entry.getKey()).append(": ")
                    .append(lang.format("moddeps.export.dependents_count", String.valueOf(entry.getValue().size()))).append('\n');
            }
        }
        out.append('\n');

        out.append(lang.t("moddeps.export.mods_with_multiple_prerequisites")).append('\n');
        if (multiPrerequisiteMods.isEmpty()) {
            out.append("- ").append(lang.t("moddeps.export.none")).append('\n');
        } else {
            for (ModNode node : multiPrerequisiteMods) {
                List<DependencyEdge> dependencies = dependenciesByDependent.getOrDefault(node.modId(), List.of());
                out.append("- ").append(node.modId()).append(" (").append(node.name()).append(")\n");
                out.append("  ").append(lang.t("moddeps.export.prerequisites")).append(": ")
                    .append(dependencies.stream().map(edge -> edge.dependencyModId() + " [" + lang.typeLabel(dependencyTypeKey(edge.type())) + "]")
                        .collect(Collectors.joining(", "))).append('\n');
            }
        }
        out.append('\n');

        out.append(lang.t("moddeps.export.mods_without_prerequisites")).append('\n');
        if (noPrerequisiteMods.isEmpty()) {
            out.append("- ").append(lang.t("moddeps.export.none")).append('\n');
        } else {
            for (ModNode node : noPrerequisiteMods) {
                out.append("- ").append(node.modId()).append(" (").append(node.name()).append(")\n");
            }
        }

        return out.toString();
    }

    /**
     * Renders one chip per edge, or a muted "none" placeholder for an empty list. dependencyView
     * selects which end's id is shown, as in appendEdgeJson.
     */
    private static void appendEdgeChips(StringBuilder out, List<DependencyEdge> edges, boolean dependencyView, Lang lang) {
        if (edges.isEmpty()) {
            out.append("<span class=\"muted\">").append(esc(lang.t("moddeps.export.none"))).append("</span>");
            return;
        }
        for (DependencyEdge edge : edges) {
            String id = dependencyView ? edge.dependencyModId() : edge.dependentModId();
            String typeKey = dependencyTypeKey(edge.type());
            // The type key becomes a CSS class, so required, optional, incompatible and
            // discouraged pick up their backgrounds; "unknown" has no rule and keeps the base chip
            // style.
            out.append("<span class=\"chip ").append(attr(typeKey)).append("\" title=\"")
                .append(attr(lang.typeDescription(typeKey))).append("\">");
            out.append("<span class=\"mono\">").append(esc(id)).append("</span>");
            out.append(" <span class=\"muted\">").append(esc(lang.typeLabel(typeKey))).append("</span>");
            // Skips blank ranges and the literal "null" that collectGraph produces from a missing
            // range.
            if (!edge.versionRange().isBlank() && !"null".equalsIgnoreCase(edge.versionRange())) {
                out.append(" <span class=\"muted mono\">").append(esc(edge.versionRange())).append("</span>");
            }
            out.append("</span>");
        }
    }

    /**
     * Shows only the localized type label, with its description as a tooltip.
     */
    private static void appendTypeChip(StringBuilder out, DependencyEdge edge, Lang lang) {
        String typeKey = dependencyTypeKey(edge.type());
        out.append("<span class=\"chip ").append(attr(typeKey)).append("\" title=\"")
            .append(attr(lang.typeDescription(typeKey))).append("\">")
            .append(esc(lang.typeLabel(typeKey))).append("</span>");
    }

    /**
     * The value is shown large above its label; both are escaped.
     */
    private static void card(StringBuilder out, String label, String value) {
        out.append("<div class=\"card\"><div class=\"num\">").append(esc(value)).append("</div><div class=\"muted\">")
            .append(esc(label)).append("</div></div>\n");
    }

    /**
     * Required and unrecognized types return "" and keep the default solid line. The returned text
     * starts with a comma because it is appended inside an existing attribute list after label.
     */
    private static String styleForDot(String type) {
        String lower = type.toLowerCase(Locale.ROOT);
        if (lower.contains("optional")) {
            return ", style=dashed";
        }
        if (lower.contains("incompatible") || lower.contains("discouraged")) {
            return ", style=dotted";
        }
        return "";
    }

    /**
     * Groups edges by the prerequisite end when byDependency is true, otherwise by the dependent
     * end. Only mods with at least one edge on that side become keys. LinkedHashMap keeps
     * first-seen key order from the already sorted edge list.
     */
    private static Map<String, List<DependencyEdge>> mapEdges(List<DependencyEdge> edges, boolean byDependency) {
        Map<String, List<DependencyEdge>> result = new LinkedHashMap<>();
        for (DependencyEdge edge : edges) {
            String key = byDependency ? edge.dependencyModId() : edge.dependentModId();
            // computeIfAbsent creates each list on first use, so every value list is non-empty.
            result.computeIfAbsent(key, ignored -> new ArrayList<>()).add(edge);
        }
        // Within each group, edges sort by the opposite end's id, then type, then version range.
        // This gives stable chip and JSON order.
        for (List<DependencyEdge> value : result.values()) {
            value.sort(Comparator
                .comparing((DependencyEdge edge) -> byDependency ? edge.dependentModId() : edge.dependencyModId())
                .thenComparing(DependencyEdge::type)
                .thenComparing(DependencyEdge::versionRange));
        }
        return result;
    }

    /**
     * Maps a raw type string to one of the keys used for labels, CSS classes and DOT styles. The
     * match is a case-insensitive substring test, so "REQUIRED" gives "required". The checks run
     * in order, and anything unmatched, null included, gives "unknown".
     */
    private static String dependencyTypeKey(String type) {
        String lower = safe(type).toLowerCase(Locale.ROOT);
        if (lower.contains("required")) {
            return "required";
        }
        if (lower.contains("optional")) {
            return "optional";
        }
        if (lower.contains("incompatible")) {
            return "incompatible";
        }
        if (lower.contains("discouraged")) {
            return "discouraged";
        }
        return "unknown";
    }

    /**
     * Writes one "name": value line at the given depth. quoteValue=false writes the value raw for
     * numbers, and comma controls the trailing separator, so callers pass false for an object's
     * last field.
     */
    private static void jsonField(StringBuilder out, int depth, String name, String value, boolean quoteValue, boolean comma) {
        indent(out, depth).append(json(name)).append(": ");
        if (quoteValue) {
            out.append(json(value));
        } else {
            out.append(value);
        }
        if (comma) {
            out.append(',');
        }
        out.append('\n');
    }

    /**
     * Writes a single-line array such as ["a", "b"], with ", " between elements and none after the
     * last.
     */
    private static void appendStringArray(StringBuilder out, List<String> values) {
        out.append('[');
        for (int i = 0; i < values.size(); i++) {
            if (i > 0) {
                out.append(", ");
            }
            out.append(json(values.get(i)));
        }
        out.append(']');
    }

    /**
     * Returns a quoted JSON string literal. A null input gives the bare token null, without
     * quotes.
     */
    private static String json(String value) {
        if (value == null) {
            return "null";
        }
        StringBuilder out = new StringBuilder(value.length() + 16);
        out.append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '\\' -> out.append("\\\\");
                case '"' -> out.append("\\\"");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        out.append('"');
        return out.toString();
    }

    /**
     * Node ids are quoted the same way as labels, so ids containing dots, hyphens or leading
     * digits are still valid DOT identifiers.
     */
    private static String dotId(String value) {
        return dotString(value);
    }

    /**
     * Reuses JSON string escaping for DOT's double-quoted strings; null becomes the empty quoted
     * string "".
     */
    private static String dotString(String value) {
        return json(value == null ? "" : value);
    }

    /**
     * Expects a non-null id; callers pass values through safe first.
     */
    private static boolean isExcludedMod(String modId) {
        return EXCLUDED_MOD_IDS.contains(modId.toLowerCase(Locale.ROOT));
    }

    /**
     * Turns null into "" so later trim, lowercase and compare calls cannot hit a null.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * & is replaced first so the entities made by later replacements are not escaped again. For
     * example "a<b" becomes "a&lt;b", not "a&amp;lt;b".
     */
    private static String esc(String value) {
        // null gives "" so missing names or labels render as empty text.
        if (value == null) {
            return "";
        }
        return value
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
            .replace("'", "&#39;");
    }

    /**
     * Same escaping as esc; because quotes are escaped too, the value cannot close the surrounding
     * attribute.
     */
    private static String attr(String value) {
        return esc(value == null ? "" : value);
    }

    /**
     * Two spaces per level; a negative depth is treated as zero. It returns the builder so calls
     * can be chained.
     */
    private static StringBuilder indent(StringBuilder out, int depth) {
        out.append("  ".repeat(Math.max(0, depth)));
        return out;
    }

    /**
     * Returned by export: the base directory, the languages actually written, and the relative
     * paths of all generated files.
     */
    public record ExportResult(Path outputDirectory, List<String> languageCodes, List<String> fileNames) {
    }

    /**
     * One loaded mod; version holds the text form of the mod's version object.
     */
    private record ModNode(String modId, String name, String version) {
    }

    /**
     * One declared dependency, directed from dependencyModId (the prerequisite) to dependentModId
     * (the mod declaring it). All fields after the ids are String.valueOf renderings of the mod
     * metadata.
     */
    private record DependencyEdge(String dependencyModId, String dependentModId, String type, String versionRange,
                                  String ordering, String side) {
    }

    /**
     * Each accessor rebuilds its map from edges on every call, so builders call each one once and
     * reuse the result.
     */
    private record ModGraph(Instant generatedAt, Map<String, ModNode> nodes, List<DependencyEdge> edges) {
        private Map<String, List<DependencyEdge>> dependenciesByDependent() {
            return mapEdges(edges, false);
        }

        private Map<String, List<DependencyEdge>> dependentsByDependency() {
            return mapEdges(edges, true);
        }
    }

    /**
     * code selects the resource file, htmlLang is written into the HTML lang attribute, and values
     * holds the translation strings.
     */
    private record Lang(String code, String htmlLang, Map<String, String> values) {
        private static Lang load(String code) throws IOException {
            Map<String, String> values = new LinkedHashMap<>();
            // Loaded from the classpath, so the file must be packaged under this path for each
            // supported code.
            String resourcePath = "/assets/modrequired/lang/" + code + ".json";
            try (InputStream input = ModDependencyExporter.class.getResourceAsStream(resourcePath)) {
                if (input == null) {
                    throw new IOException("Missing language resource: " + resourcePath);
                }
                // Only primitive values are kept, read as strings; nested objects and arrays in
                // the file are skipped.
                JsonObject object = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        values.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
            // zh_cn maps to "zh-CN"; every other code maps to "en-US".
            return new Lang(code, code.equals("zh_cn") ? "zh-CN" : "en-US", values);
        }

        /**
         * A missing key returns the key itself, so absent translations show up as raw keys rather
         * than failing.
         */
        private String t(String key) {
            return values.getOrDefault(key, key);
        }

        /**
         * Formats the translated pattern with Locale.ROOT, so output does not depend on the JVM's
         * default locale.
         */
        private String format(String key, Object... args) {
            return String.format(Locale.ROOT, t(key), args);
        }

        /**
         * Builds the key from the type key; for example "optional" looks up
         * "moddeps.export.type.optional".
         */
        private String typeLabel(String typeKey) {
            return t("moddeps.export.type." + typeKey);
        }

        /**
         * Same scheme with a ".description" suffix; for example "required" looks up
         * "moddeps.export.type.required.description".
         */
        private String typeDescription(String typeKey) {
            return t("moddeps.export.type." + typeKey + ".description");
        }
    }
}
