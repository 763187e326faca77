/*
 * Declares a public class with no members.
 */
package pdgf.util.io.resources.file;

public class BinarySearchFile {
}
