// Engine stand-in (plain): the feature values of the app's config.xml, and the folders behind widget:// and fs://.
package com.uzmap.pkg.uzcore.uzmodule;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class AppInfo {
    private final Map<String, String> values = new HashMap<>();

    public AppInfo(File configXml) {
        if (!configXml.exists()) return;
        try {
            NodeList fs = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configXml).getElementsByTagName("feature");
            for (int i = 0; i < fs.getLength(); i++) {
                Element f = (Element) fs.item(i);
                NodeList ps = f.getElementsByTagName("param");
                for (int j = 0; j < ps.getLength(); j++) {
                    Element p = (Element) ps.item(j);
                    values.put(f.getAttribute("name") + "/" + p.getAttribute("name"), p.getAttribute("value"));
                }
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(configXml.getPath(), e);
        }
    }

    public String getFeatureValue(String module, String key) {
        return values.get(module + "/" + key);
    }

    public static String realPath(String path) {
        if (path == null)
            return null;
        if (path.startsWith("widget://"))
            return new File(System.getProperty("uz.widget.dir", "example"), path.substring(9)).getAbsolutePath();
        if (path.startsWith("fs://"))
            return new File(System.getProperty("uz.fs.dir", new File(System.getProperty("java.io.tmpdir"), "uzfs").getPath()), path.substring(5)).getAbsolutePath();
        return path;
    }
}
