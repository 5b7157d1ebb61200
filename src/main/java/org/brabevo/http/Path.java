package org.brabevo.http;

import java.util.ArrayList;
import java.util.List;

/**
 * Named identifier for resources. A path is a array of subpaths.
 */

public class Path {

    public static final String PATH_SEPARATOR = "/";


    private String path;
    private List<String> components = new ArrayList<>();

    /**
     * create a new Path for a resource
     * @param path the path string
     */
    public Path(String path) {
        this.path = path;
        addComponents(path);
    }

    /**
     * split path and add the non-empty components.
     * @param path the path to split
     */
    private void addComponents(String path) {

        // Empty pieces from leading, trailing or doubled separators are skipped, so "/a//b/"
        // yields the two components "a" and "b", and "" or "/" yields none.
        String[] comps = path.split(PATH_SEPARATOR);
        for(String comp:comps) {
            if (comp.length() > 0) {
                components.add(comp);
            }
        }
    }

    /**
     * resource with absolute path
     * @return true if path is absolute.
     */
    public boolean isAbsolute() {
        return path.startsWith(PATH_SEPARATOR);
    }

    /**
     * resource flagged as virtual directory (path end with '/')
     * @return true if resource is virtual directory
     */
    public boolean isDirectory() {
        return path.endsWith(PATH_SEPARATOR);
    }
    
    /**
     * get all components
     * @return array of all components
     */
    public String[] getComponents() {
        // Returns a fresh array each call, so callers may modify it without touching this path's
        // component list.
        return components.toArray(new String[components.size()]);
    }

    /**
     * get path to first element. if an absolute path the initial "/" is relevant.
     * @return root path
     */
    public String getRootPath() {
        // Example: "/dir1/file.html" gives "/dir1", "dir1/x" gives "dir1", and "/" gives "/"
        // because there is no first component.
        String prefix="";

        if (isAbsolute()) {
            prefix = PATH_SEPARATOR;
        }

        if (components.size() > 0) {
            prefix = prefix + components.get(0);
        }

        return prefix;
    }

    /**
     * get last path element including separator if last "/" is relevant because path is flaged as a directory
     * @return  last path
     */
    public String getLastPath() {

        // Example: "/a/b/" gives "b/", "/a/b" gives "b", and "/" gives "/" because there is no
        // last component.
        String postfix = "";

        if (isDirectory()) {
            postfix = PATH_SEPARATOR;
        }

        if (components.size() > 0) {
            postfix = components.get(components.size()-1) + postfix;
        }

        return postfix;
    }

    /**
     * get first component of path.
     * @return the root component
     */
    public String getRoot() {
        return getComponentAt(0);
    }

    /**
     * get last component of path.
     * @return the  last component
     */
    public String getLast() {
        // With no components this still returns "", because getComponentAt checks for an empty
        // list before it checks the index.
        return getComponentAt(components.size()-1);
    }

    /**
     * get component at a specific location in the component list
     * @param index components array index
     * @return the component string, an empty string if there are no components,
     * or null if the index is out of range
     */
    public String getComponentAt(int index) {
        // The empty-list check comes first, so any index, even a negative one, gives "" rather
        // than null on a path with no components.
        if (components.size() == 0) {
            return "";
        }
        else if(index < components.size() && index >= 0) {
            return components.get(index);
        }

        return null;
    }

    /**
     * get number of path components
     * @return int >= 0
     */
    public int getComponentCount() {
        return components.size();
    }

    /**
     * get path as string
     * @return the path
     */
    @Override
    public String toString() {
        return path;
    }

    /**
     * path is points to the current resource container
     * @return true if cwd
     */
    public boolean isEmpty() {
        return path.length()==0;
    }

    /**
     * return a new Path object with the new added component.
     * @param component to be added
     * @return a new Path object
     */
    public Path append(String component) {
        // Joining keeps exactly one separator between the two parts: "/a/" + "/b" gives "/a/b",
        // and "/a" + "b" gives "/a/b".
        if (this.isDirectory()) {

            if (component.startsWith(PATH_SEPARATOR))
                component = component.substring(1);
        }
        else  if (!this.isEmpty()) {

            if (!component.startsWith(PATH_SEPARATOR))
                component = PATH_SEPARATOR + component;
        }

        // The result is built from the joined string, so a separator doubled inside the component
        // is kept in toString but dropped from the components.
        return new Path(path+component);
    }

    /**
     * equality using path
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Path path1 = (Path) o;

        // Equality compares the raw string, so "/a/" and "/a" differ even though they have the
        // same components.
        if (path != null ? !path.equals(path1.path) : path1.path != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return path != null ? path.hashCode() : 0;
    }

    public static void main(String[] args) {

        Path path = new Path("");

        System.out.println(path);
        String[] arr = path.getComponents();
        System.out.println("|");
        for(String s:arr)
            System.out.println(s);
        System.out.println("|");
    }
}
