/*
 * Parses the file into a DOM tree, then walks coverage, project, package, file and class elements
 * from the top down, making one model object per element and attaching each level's children as
 * lists in document order. Every level gets its figures through readMetrics, and child and
 * children look only at direct children, so an element nested deeper than expected is not found.
 * Parse errors and badly formed numbers are not caught and leave getFromXmlFile as exceptions.
 */
package com.norralio.tools.clover.model;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import javax.xml.parsers.DocumentBuilderFactory;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads an XML coverage report, as XMLReporter writes it, back into a report model:
 * coverage/project/package/file/class, each with its metrics element. Line entries are not
 * read. A report without a project element gives a model whose project is null.
 */
public class XmlReportReader {

    public static ReportModel getFromXmlFile(File xmlFile) throws Exception {
        Element coverage = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(xmlFile).getDocumentElement();
        ReportModel rm = new ReportModel();
        rm.setVersion(coverage.getAttribute("clover"));
        // An absent attribute comes back from getAttribute as an empty string, which toLong turns
        // into 0.
        rm.setGenerated(toLong(coverage.getAttribute("generated")));

        Element projectEl = child(coverage, "project");
        if (projectEl == null) {
            return rm;
        }
        ProjectModel project = new ProjectModel();
        rm.setProject(project);
        // hasAttribute keeps an absent name as null instead of an empty string.
        project.setName(projectEl.hasAttribute("name") ? projectEl.getAttribute("name") : null);
        project.setTimestamp(toLong(projectEl.getAttribute("timestamp")));
        project.setMetrics(readMetrics(projectEl));

        List packages = new LinkedList();
        List packageEls = children(projectEl, "package");
        for (int i = 0; i < packageEls.size(); i++) {
            Element packageEl = (Element) packageEls.get(i);
            PackageModel pack = new PackageModel();
            pack.setName(packageEl.getAttribute("name"));
            pack.setMetrics(readMetrics(packageEl));

            List files = new LinkedList();
            List fileEls = children(packageEl, "file");
            for (int j = 0; j < fileEls.size(); j++) {
                Element fileEl = (Element) fileEls.get(j);
                FileModel file = new FileModel();
                file.setName(fileEl.getAttribute("name"));
                file.setMetrics(readMetrics(fileEl));

                List classes = new LinkedList();
                List classEls = children(fileEl, "class");
                for (int k = 0; k < classEls.size(); k++) {
                    Element classEl = (Element) classEls.get(k);
                    ClassModel classn = new ClassModel();
                    classn.setName(classEl.getAttribute("name"));
                    // A class takes its package name from the enclosing package element, not from
                    // any attribute of its own.
                    classn.setPkg(packageEl.getAttribute("name"));
                    classn.setMetrics(readMetrics(classEl));
                    classes.add(classn);
                }
                file.setClasses(classes);
                files.add(file);
            }
            pack.setFiles(files);
            packages.add(pack);
        }
        project.setPackages(packages);
        return rm;
    }

    /**
     * With no metrics element the model is returned empty, so every metric reads as 0.
     */
    private static MetricsModel readMetrics(Element parent) {
        MetricsModel metrics = new MetricsModel();
        Element metricsEl = child(parent, "metrics");
        if (metricsEl != null) {
            NamedNodeMap attrs = metricsEl.getAttributes();
            for (int i = 0; i < attrs.getLength(); i++) {
                Node attr = attrs.item(i);
                // Each attribute is stored under its own name, so names beyond the known metrics
                // are kept too; a value that is not a plain integer throws NumberFormatException.
                metrics.set(attr.getNodeName(), Integer.parseInt(attr.getNodeValue()));
            }
        }
        return metrics;
    }

    private static Element child(Element parent, String name) {
        List found = children(parent, name);
        // Only the first match counts; later elements of the same name are ignored.
        return found.isEmpty() ? null : (Element) found.get(0);
    }

    /** @return the direct child elements of the given name, in document order */
    private static List children(Element parent, String name) {
        List found = new LinkedList();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Text, whitespace and comment nodes are skipped by the node type test.
            if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(name)) {
                found.add(n);
            }
        }
        return found;
    }

    private static long toLong(String value) {
        // Only the empty string maps to 0; a value with spaces or non-digits throws
        // NumberFormatException.
        return value.length() == 0 ? 0 : Long.parseLong(value);
    }
}
