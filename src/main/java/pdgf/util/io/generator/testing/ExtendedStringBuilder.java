package pdgf.util.io.generator.testing;

/**
 * Only characters up to the builder's length are content; the rest of the backing array is
 * padding.
 */
public interface ExtendedStringBuilder
{
    /**
     * Returns the char array backing the StringBuilder or StringBuffer.
     * Note: If the length of the StringBuilder or StringBuffer is smaller 
     * than the length of the array, the end of the character array is padded 
     * with '\0' chars.
     * Invoking this method breaks the encapsulation of the StringBuilder,
     * so it should only be used as a last way out.
     */
    public char[] getInternalValue();
    
    public void clear();
        
}
