package org.brabevo.http;

/**
 * A media type split into type, subtype and ';'-separated parameters. equals and hashCode ignore
 * the parameters.
 */
public class MimeType {

    //constants
    public final static String TYPE_ALL = "*";
    public final static MimeType ANY = new MimeType();
    public final static MimeType TEXT_PLAIN = new MimeType("text/plain");
    public final static MimeType TEXT_HTML = new MimeType("text/html");
    public final static MimeType TEXT_XML = new MimeType("text/xml");

    private String type;
    private String subtype;
    private String[] parameters = new String[0];

    public MimeType() {
        this("*/*");
    }

    /**
     * construct from a string
     *
     * @param mime the mime type string, optionally followed by ';'-separated parameters
     */
    public MimeType(String mime) {
        int slash = mime.indexOf("/");
        if (slash < 0) {
            //no slash: treat as a wildcard type
            type = "*";
            subtype = "*";
        } else {
            type = mime.substring(0, slash).trim();

            int semicolon = mime.indexOf(";", slash + 1);
            if (semicolon == -1) semicolon = mime.length();
            else {
                setParameters(mime.substring(semicolon + 1));
            }
            subtype = mime.substring(slash + 1, semicolon).trim();

        }
    }

    private void setParameters(String params) {
        this.parameters = params.split(";");
    }

    public String getType() {
        return type;
    }

    public String getSubtype() {
        return subtype;
    }

    @Override
    public String toString() {
        return type + "/" + subtype;
    }

    public String[] getParameters() {
        return parameters;
    }

    public boolean isAnyType() {
        return type.equals(TYPE_ALL);
    }

    public boolean isAnySubType() {
        return subtype.equals(TYPE_ALL);
    }

    /**
     * test to see if this mime type is more specific than the given mime type.
     * e.g.
     * application/x-java-serialized.object;v=1.0
     * is more specific that
     * application/x-java-serialized.object
     * and that the
     * application/&#42;
     * is more specific than
     * &#42;/&#42;
     *
     * @param m the mime type that this one is being compared to
     *
     * @return true if this is more specific than m, false otherwise
     */
    public boolean isMoreSpecificThan(MimeType m) {
        // a wildcard type is the least specific
        if (isAnyType() && !m.isAnyType()) return false;
        // Two different concrete types are never more specific than each other. For equal type and
        // subtype, only the parameter count decides.
        if (!isAnyType() && m.isAnyType()) return true;
        // check subtypes if types are the same
        if (getType().equals(m.getType())) {
            if (isAnySubType() && !m.isAnySubType()) return false;
            if (!isAnySubType() && m.isAnySubType()) return true;
            // check number param length if both subtypes given
            if (getSubtype().equals(m.getSubtype())) {
                // then "more specific" if has more parameters
                if (getParameters().length < m.getParameters().length) return false;
                if (getParameters().length > m.getParameters().length) return true;
            }
        }
        // fallback to false in unknown cases to be safe
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MimeType)) return false;

        MimeType mimeType = (MimeType) o;

        // Parameters are not compared, so "text/xml;a=1" equals "text/xml", which keeps equals
        // consistent with hashCode.
        if (subtype != null ? !subtype.equals(mimeType.subtype) : mimeType.subtype != null) return false;
        if (type != null ? !type.equals(mimeType.type) : mimeType.type != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (subtype != null ? subtype.hashCode() : 0);
        return result;
    }
}
