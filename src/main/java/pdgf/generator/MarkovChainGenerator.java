/*
 * Generates text from a MarkovChain read from a file; every generator that names the same file
 * gets the same chain through a process-wide cache. In initialize, a generator in a cloned project
 * reuses the chain of its clone source, and any other generator loads the chain through the
 * ResourceManager, keyed by filename. The parent field's size caps the output length, and a
 * non-positive size means no cap. Each nextValue samples a length between min and max, lets the
 * chain append into a reused buffer, truncates the buffer and stores the string.
 */
package pdgf.generator;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import pdgf.common.io.resources.ResourceManager;
import pdgf.common.util.xml.XmlException;
import pdgf.core.dataGenerator.beans.FieldValueDTO;
import pdgf.core.dataGenerator.beans.GenerationContext;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.parser.LongParser;
import pdgf.core.parser.StringParser;
import pdgf.plugin.AbstractPDGFRandom;
import pdgf.plugin.Generator;
import pdgf.util.text.ImmutableMarkovChain;
import pdgf.util.text.MarkovChain;

public class MarkovChainGenerator extends Generator {
	
	private int min, max; 
	private String filename;
	private MarkovChain chain;
	private int maxFieldSize;
	
	/**
	 * A single shared instance maps a key, here the file name, to the chain loaded from it.
	 */
	public static class MarkovChainInstanceCache{
		
		private Map<Object, MarkovChain> cache = new HashMap<Object, MarkovChain>();
		
		private static final MarkovChainInstanceCache ME = new MarkovChainInstanceCache();
		private MarkovChainInstanceCache() { }

		public static MarkovChainInstanceCache instance(){
			return ME;
		}
		
		public MarkovChain get(Object key){
			return cache.get(key);
		}
		
		public Map<Object, MarkovChain> getAll(Object key){
			return Collections.unmodifiableMap(cache);
		}
		
		/**
		 * Synchronized, so two callers with the same key cannot both load and store a chain; the
		 * stream is read only when the key is missing. The caller obtains the stream either way.
		 */
		public synchronized MarkovChain addAndGet(Object key, InputStream file) 
				   throws IOException, ClassNotFoundException{

					MarkovChain chain =  get(key);
					if(chain==null){
						chain = ImmutableMarkovChain.fromBytes(file);
						cache.put(key, chain);
					}
					return chain;
		}
	}

    public MarkovChainGenerator() throws ConfigurationException {
        super("generates samples based on an loaded chain");
    }

    @Override
    public void initialize(int workers) throws ConfigurationException, XmlException {

    	// A clone shares its source's chain object and does not read the file again.
    	if(getProject().isClone()){
    		chain = ((MarkovChainGenerator)getCloneSource()).chain;
    	}
    	else try {
			this.chain = MarkovChainInstanceCache.instance().addAndGet(
					this.filename, 
					ResourceManager.instance().getResource(filename));
			// A null chain is reported through error as a missing file.
			if(this.chain==null){
				error("File: " + filename + " not found");				
			}
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException(e);
		} catch (IOException e) {
			throw new ConfigurationException(e);
		}
    	
    	// For example, a field size of 0 becomes Integer.MAX_VALUE, so the truncation in nextValue
    	// never applies; a size of 20 cuts longer output to 20 characters.
    	this.maxFieldSize = getParentField().getSize();
    	
    	if(this.maxFieldSize<=0)
    		this.maxFieldSize = Integer.MAX_VALUE;
    	
    
    }

    /**
     * Shared by all calls on this generator; it is cleared at the start of each call, so no text
     * carries over from the previous row.
     */
    private StringBuilder reuseableBuffer = new StringBuilder();
	@Override
	public void nextValue(AbstractPDGFRandom rng, GenerationContext generationContext, FieldValueDTO currentFieldValue) throws Exception {
		//generation
		StringBuilder buffer = reuseableBuffer;
		buffer.setLength(0);
		// The sampled number is the length argument; the chain appends its output to the buffer.
		chain.generate(getRandomSample(min, max, rng), rng, buffer);
		
		//truncate to the maximum field size
		if(buffer.length() > this.maxFieldSize)
			buffer.setLength(this.maxFieldSize);
		
		currentFieldValue.setValue(buffer.toString());
	}	
    
	
    @Override    
    protected void initStage0_configParsers() throws ConfigurationException {
    	 // Both bounds are limited to the range 0 to Integer.MAX_VALUE, so the cast to int keeps
    	 // the parsed value unchanged.
    	 addNodeParser(new LongParser(0, Integer.MAX_VALUE, true, true, "min", "min sample length", this) {  
             @Override
             public void retrieveParsedValues(long theParsedValue) throws XmlException, ConfigurationException {
                     MarkovChainGenerator.this.min = (int) theParsedValue; 
             }
     });
    	 addNodeParser(new LongParser(0, Integer.MAX_VALUE, true, true, "max", "max sample length", this) {  
             @Override
             public void retrieveParsedValues(long theParsedValue) throws XmlException, ConfigurationException {
                     MarkovChainGenerator.this.max = (int) theParsedValue; 
             }
     });
    	 
    	 this.addNodeParser(new StringParser(true, true, "file", "", this) {                
             
             @Override
             public void retrieveParsedValues(String value) throws XmlException, ConfigurationException {
                     MarkovChainGenerator.this.filename = value;
             }
     });
     }


}
