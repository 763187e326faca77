/*
 * Declares an empty public class with no members.
 */
package pdgf.util.math;

public class BijectivePermutationModLong_old {
}
