/*
 * Merges library manifests into an app manifest through a namespace-aware DOM. Each library's
 * top-level elements are visited in argument order and passed to add, which either copies an
 * element in or descends into an existing element with the same tag and android:name. strip cleans
 * the whole tree only after all merging is done, and ${applicationId} is replaced in the
 * serialised text rather than in the DOM.
 */
import java.io.File;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** Minimal manifest merger: java MergeManifest.java OUT APP_MANIFEST LIB_MANIFEST...
 *  Adds each library's uses-permission and <application> children (merging same-named ones),
 *  drops tools:* attributes and fills ${applicationId}. */
public class MergeManifest {
  static final String A = "http://schemas.android.com/apk/res/android", T = "http://schemas.android.com/tools";

  public static void main(String[] args) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    Document doc = f.newDocumentBuilder().parse(new File(args[1]));
    // Only the first application element receives library children, and uses-permission copies are
    // placed just before it.
    Element root = doc.getDocumentElement(), app = (Element) doc.getElementsByTagName("application").item(0);
    for (int i = 2; i < args.length; i++) {
      for (Node n : kids(f.newDocumentBuilder().parse(new File(args[i])).getDocumentElement())) {
        Element e = (Element) n;
        if (e.getTagName().equals("uses-permission")) add(doc, root, e, app);
        // Other top-level library elements, such as uses-sdk, are not copied.
        if (e.getTagName().equals("application")) for (Node c : kids(e)) add(doc, app, (Element) c, null);
      }
    }
    strip(root);
    var t = TransformerFactory.newInstance().newTransformer();
    var out = new java.io.StringWriter();
    t.transform(new DOMSource(doc), new StreamResult(out));
    java.nio.file.Files.writeString(new File(args[0]).toPath(),
        out.toString().replace("${applicationId}", root.getAttribute("package")));
  }

  static void add(Document doc, Element parent, Element e, Node before) {
    for (Node c : kids(parent)) {   // same tag + same android:name: merge the children (e.g. meta-data)
      Element o = (Element) c;
      if (o.getTagName().equals(e.getTagName()) && o.getAttributeNS(A, "name").equals(e.getAttributeNS(A, "name"))) {
        for (Node k : kids(e)) add(doc, o, (Element) k, null);
        return;
      }
    }
    // importNode makes a deep copy owned by doc; a null before appends the copy at the end of
    // parent.
    parent.insertBefore(doc.importNode(e, true), before);
  }

  static void strip(Element e) {
    // The loop walks backwards because the attribute map is live and shrinks on each removal; the
    // value test also drops the xmlns:tools declaration itself.
    for (int i = e.getAttributes().getLength() - 1; i >= 0; i--) {
      Node a = e.getAttributes().item(i);
      if (T.equals(a.getNamespaceURI()) || T.equals(a.getNodeValue())) e.removeAttributeNode((org.w3c.dom.Attr) a);
    }
    for (Node c : kids(e)) strip((Element) c);
  }

  static java.util.List<Node> kids(Element e) {
    var l = new java.util.ArrayList<Node>();
    // Returns a snapshot of element children only, so text and comments are skipped, and inserts
    // made during a caller's loop do not disturb that loop.
    for (Node c = e.getFirstChild(); c != null; c = c.getNextSibling()) if (c instanceof Element) l.add(c);
    return l;
  }
}
