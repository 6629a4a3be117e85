package coldfusion.monitor.beans;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the ColdFusion server's TagAttributeList: name/value pairs for monitoring (not recorded here). */
public class TagAttributeList {

    private final Map<String, String> attributes = new LinkedHashMap<>();

    public TagAttributeList(String name, String value) {
        attributes.put(name, value);
    }

    private TagAttributeList(Map<String, String> attributes) {
        this.attributes.putAll(attributes);
    }

    /** A copy, so that attributes added for one call do not stay on the shared list. */
    public static TagAttributeList getInstance(TagAttributeList list) {
        return new TagAttributeList(list.attributes);
    }

    public TagAttributeList addTagAttribute(String name, String value) {
        attributes.put(name, value);
        return this;
    }

    public Map<String, String> getTagAttributes() {
        return attributes;
    }
}
