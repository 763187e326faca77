/*
 * Command-line tool that trains Markov chains on text files, one line per sample, and then
 * inspects, samples, extends or re-labels the chains, stored as serialized chain files. A static
 * CommandFactory maps command names to the nested Command classes. main passes the arguments to
 * that factory, and each command's execute reads its arguments from tokens[1] onward and calls a
 * static helper. The helpers load a chain with MarkovChain.fromBytes, feed it lines through
 * addSample and save it with toBytes. The per-subfolder batch mode also collects one XML generator
 * snippet per chain in a shared StringBuilder, written once at the end. The per-file batch mode
 * runs one task per file on a fixed thread pool.
 */
package pdgf.util.text;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import pdgf.common.io.IOUtil;
import pdgf.generator.MarkovChainGenerator;
import pdgf.util.cmdCommands.Command;
import pdgf.util.cmdCommands.CommandFactory;
import pdgf.util.cmdCommands.CommandPreconditionException;

/**
 * This class takes a text file, line by line, and builds a Markov Chain. The
 * chain can be viewed and written to files.
 */
public class MarkovChainBuilder {
    /**
     * Holds all eight command classes registered in the static block; exec uses it both for
     * dispatch and for the help output.
     */
    private static final CommandFactory<MarkovChainBuilder> cf;
    static {
    	// Runs first in the static initializer, so logging is set up before the factory is
    	// created.
    	initLog4j();
        cf = new CommandFactory<MarkovChainBuilder>(ViewCommand.class, GenerateCommand.class,
        		CreateBatchFolderCommand.class,
        		AppendCommand.class,
        		NewChainCommand.class,
        		CreateBatchFileCommand.class, 
        		ReplaceDictionaryCommand.class,
        		GetDictionaryCommand.class);
    }

	/**
	 * Falls back to console logging at INFO when the root logger has no appenders. If asking for
	 * the appenders throws, hasAppenders stays false and the fallback still runs.
	 */
	private static final void initLog4j() {
		boolean hasAppenders = false;
		try {
			hasAppenders = Logger.getRootLogger().getAllAppenders().hasMoreElements();
		} catch (Throwable e) {
			System.out.println("ERROR! initializing log4j: " + e.getMessage());
		}
		if (!hasAppenders) {
			System.out
					.println("LOG4J cfg file missing. Fall back to BasicConfigurator. Do only console logging.");
			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
		}
	}
    public static class ViewCommand extends Command<MarkovChainBuilder>{

		public ViewCommand() {
			// The trailing two numbers equal the count of required and of all usage arguments,
			// here one and one.
			super("view", "v", "view metrics of a markov chain", "<markovChain.bin file>", 1, 1);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			viewChainMetrics(tokens[1]);

		}
    	
    }
    public static class GenerateCommand extends Command<MarkovChainBuilder>{

		public GenerateCommand() {
			super("generate", "g", "generate markov samples", "<markovChain.bin file> <samples> <sample max len>", 3, 3);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			// The sample count comes from tokens[2] and the maximum length from tokens[3], after
			// the chain path in tokens[1].
			int samples = tokenAsInteger(2, tokens);
			int maxLen = tokenAsInteger(3, tokens);
			generateSample(tokens[1], samples, maxLen);			
		}
    	
    }
    public static class CreateBatchFolderCommand extends Command<MarkovChainBuilder>{

		public CreateBatchFolderCommand() {
			super("appendBatchFolders", "abf", "make markov chain from samples. Takes a <baseDir> and for every <subdir> in it, all containing text files will be integrated into the same markov chain", "<markovOrder> <indir> <outdir> <(optional)sampleLimit>", 3, 4);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			// Integer.MAX_VALUE means no limit; a limit is parsed only when the optional fifth
			// token is present.
			int sampleLimit=Integer.MAX_VALUE;
			if(tokens.length>4)
				sampleLimit = tokenAsInteger(4, tokens);
			// Order is read from tokens[1], the input base directory from tokens[2] and the output
			// directory from tokens[3].
			makeChainsFolder(tokens[2], tokenAsInteger(1, tokens), tokens[3], sampleLimit);			
		}
    	
    }
    public static class CreateBatchFileCommand extends Command<MarkovChainBuilder>{

		public CreateBatchFileCommand() {
			super("appendBatchFiles", "ab", "make markov chain from samples. Takes a <baseDir> and for every < file> in it, a markov chain will be generated (one line == one sample)", "<markovOrder> <indir> <outdir> <(optional)sampleLimit>", 3, 4);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			int sampleLimit=Integer.MAX_VALUE;
			if(tokens.length>4)
				sampleLimit = tokenAsInteger(4, tokens);
			makeChainsFile(tokens[2], tokenAsInteger(1, tokens), tokens[3], sampleLimit);			
		}
    	
    }
    public static class AppendCommand extends Command<MarkovChainBuilder>{

		public AppendCommand() {
			super("append", "a", "add a file line wise to an existing markov chain", "<markovChain.bin file> <input file>  <(optional)sampleLimit>", 2, 3);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			int sampleLimit=Integer.MAX_VALUE;
			if(tokens.length>3)
				sampleLimit = tokenAsInteger(3, tokens);
			// The input file (tokens[2]) goes first and the chain file (tokens[1]) second,
			// matching appendToExistingChain(infile, outfile, limit), which also writes the result
			// back into the chain file.
			appendToExistingChain(tokens[2], tokens[1], sampleLimit);			
		}
    	
    }
    public static class GetDictionaryCommand extends Command<MarkovChainBuilder>{

		public GetDictionaryCommand() {
			super("getDictionary", "gd", "extract dictionary of an existing markov chain", "<markovChain.bin file> <(optional) outputFile>", 1, 2);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			String markov_inFile=tokens[1];
			// A null output path lets getChainDictionary derive a default file name next to the
			// chain.
			String outfile=tokens.length>2?tokens[2]:null;
			getChainDictionary(markov_inFile, outfile);			
		}
    	
    }
    public static class ReplaceDictionaryCommand extends Command<MarkovChainBuilder>{

		public ReplaceDictionaryCommand() {
			super("replaceDictionary", "rd", "replaces the dictionary of an existing markov chain. (new dictionary must have the same length and format as the old one)", "<markovChain.bin file> <replacementDictionary> <markovChain.bin outputFile (optional, default: replace input)>", 2, 3);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			String markov_inFile=tokens[1];
			String dict_infile=tokens[2];
			// A null output path makes replaceChainDictionary overwrite the input chain file.
			String markov_outFile=tokens.length>3?tokens[3]:null;
			replaceChainDictionary(markov_inFile, dict_infile, markov_outFile);			
		}
    	
    }
    
    public static class NewChainCommand extends Command<MarkovChainBuilder>{

		public NewChainCommand() {
			super("new", "n", "Create a new markov chain and add a file line wise", "<markov order> <input file>  <markovChain.bin file> <(optional)sampleLimit>", 3, 4);
		}

		@Override
		protected void execute(MarkovChainBuilder invoker, String[] tokens) throws CommandPreconditionException, Exception {
			int sampleLimit=Integer.MAX_VALUE;
			if(tokens.length>4)
				sampleLimit = tokenAsInteger(4, tokens);
			makeNewChain(tokens[2], tokenAsInteger(1, tokens), tokens[3], sampleLimit);						
		}
    	
    }
    
    public static void main(String[] args) throws Exception {

    	new MarkovChainBuilder().exec(args);
    }
    /**
     * With no arguments, prints a note on the line-oriented input and the factory's help, then
     * returns without running any command.
     */
    private void exec( String[] args) throws Exception
    {
		if (args.length < 1) {
			System.out
					.println("This tool operates new-line oriented.\r\nThe default tokenizer is a Whitespace java.io.StreamTokenizer.StreamTokenizer."+
							" Every line is individually used to train the markov model."+
							" If you prefer something else you can interface with this class (e.g. write your own wrapper)");
			cf.getHelpCommand().execute(this);
			return;
		}
		cf.exec(args, this);

    }

	/**
	 * Generate Markov samples from a serialized Markov Chain
	 * 
	 * @param chainFileNamem
	 * @param samples
	 *            number of samples to generate
	 * @param maxLen
	 *            the maximum allowed sum of Tokens in each sample
	 * @throws IOException 
	 * @throws ClassNotFoundException 
	 */
	public static void generateSample(String chainFileNamem, int samples,
			int maxLen) throws ClassNotFoundException, IOException {
		
		generateSample(MarkovChain.fromBytes(chainFileNamem), samples, maxLen);
	}

	/**
	 * Generate Markov samples
	 * 
	 * @param samples
	 *            number of samples to generate
	 * @param maxLen
	 *            the maximum allowed sum of Tokens in each sample
	 */
	public static void generateSample(MarkovChain c, int samples,
			int maxLen) {
		// One unseeded Random serves every sample, so each run prints different output.
		Random r = new Random();
		for (int i = 0; i < samples; i++) {
			System.out.println(c.generate(maxLen, r));
		}	
	}
	
	public static void viewChainMetrics(String string) throws ClassNotFoundException, IOException {
		System.out.println("loading chain '"+ string +"'");
		viewChainMetrics(MarkovChain.fromBytes(string));
		
	}
	/**
	 * print some information about a markov chain
	 * @param c
	 */
	public static void viewChainMetrics(MarkovChain c){

		System.out.println(c.toString());
	}
	
	public static void getChainDictionary(String inFile, String outfile) throws ClassNotFoundException, IOException {
		File in=new File(inFile);
		// By default ".dict" is appended to the chain's file name in the same directory, e.g.
		// chains/names.bin gives chains/names.bin.dict. With no parent directory, File(null, name)
		// resolves the name relative to the working directory.
		File out=outfile!=null?new File(outfile) :new File(in.getParentFile(),in.getName()+".dict");
		System.out.println("Extract dictionary of chain '"+ inFile +"' and write result to: "+out.getAbsolutePath());
		IOUtil.newFile(out);
		getChainDictionary(MarkovChain.fromBytes(in), out);
	}
	public static void getChainDictionary(MarkovChain c,File out) throws IOException {
		FileOutputStream fos=new FileOutputStream(out);
		getChainDictionary(c, fos);
		fos.close();
	}
	/**
	 * Writes one dictionary entry per line, ended with '\n' on every platform, in the platform
	 * default charset. Closing the writer also closes the given stream.
	 */
	public static void getChainDictionary(MarkovChain c,OutputStream fos) throws IOException {
		BufferedWriter writer=new BufferedWriter(new OutputStreamWriter(fos));
		for(String line:c.getDictionary()){
			writer.write(line);
			writer.write('\n');
		}
		writer.flush();
		writer.close();
	}
	public static void replaceChainDictionary(String markovChainFile, String inFile, String outFile) throws IOException, ClassNotFoundException {
		System.out.println("Replacing dictionary of MarkovChain '"+ markovChainFile +"' with contents of: "+inFile);
		// A null output path means the input chain file itself is overwritten.
		outFile=outFile==null?markovChainFile:outFile;
		MarkovChain c=MarkovChain.fromBytes(markovChainFile);
		replaceChainDictionary(c, new File(inFile));
		System.out.println("Saved chain to: "+outFile);
		// Saved only after setDictionary has run, so the file holds the replaced dictionary.
		c.toBytes(outFile);
	}
	/**
	 * replace the existing dictionary with a new one using the specified input file
	 * @param c
	 * @param inFile
	 * @throws IOException
	 */
	public static void replaceChainDictionary(MarkovChain c,File inFile) throws IOException {
		FileInputStream in=new FileInputStream(inFile);
		replaceChainDictionary(c, in);
		in.close();
		
	}
	/**
	 * Reads the whole stream in the platform default charset and keeps line order, passing
	 * setDictionary one entry per line, empty lines included.
	 */
	public static void replaceChainDictionary(MarkovChain c,InputStream instream) throws IOException {
		BufferedReader in=new BufferedReader(new InputStreamReader(instream));
		List<String> lines=new ArrayList<String>();
		String tmp;
		while((tmp=in.readLine())!=null)
			lines.add(tmp);
		c.setDictionary(lines);
	}
	
	/**
	 * Builds a chain of the given order from scratch, trains it on up to sampleLimit lines of
	 * infile and serializes it to outfile.
	 */
	public static void makeNewChain(String infile, int order, String outfile, int sampleLimit) throws ClassNotFoundException, IOException {
    	System.out.println("Processing '"+ infile +"' ... ");
		MarkovChain c = new MarkovChain(order);
		appendToExistingChain(c, new File(infile),sampleLimit);
		System.out.println(" "+ c +" Write result to:" + outfile);
		c.toBytes(outfile);
	}
	
	/**
	 * Each regular file in inFolder gets its own chain in the outfile directory, named after the
	 * file minus its last extension plus ".bin". For example, cities.txt gives cities.bin, a.b.txt
	 * gives a.b.bin and README gives README.bin.
	 */
	public static void makeChainsFile(String inFolder, final int order, final String outfile, final int sampleLimit) throws ClassNotFoundException, IOException {
		final File folder = new File(inFolder);
		StringBuilder sb=new StringBuilder();
		ExecutorService pool=Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
		// inFolder must be an existing directory; otherwise listFiles returns null and the loop
		// throws a NullPointerException.
		for (final File file : folder.listFiles()) {
			// Printed for every entry, directories included, even though only regular files are
			// queued.
			System.out.println("Processing file: " + file.getName());
			if (file.isFile()) {
					pool.execute(new Runnable() {
						@Override
						public void run() {
							String name = file.getName();
							int dot = name.lastIndexOf(".");
							File outfileString=new File(new File(outfile), (dot < 0 ? name : name.substring(0, dot)) + ".bin") ;
							// Every task calls mkdirs; after the first call the directory exists
							// and the later calls have no effect.
							outfileString.getParentFile().mkdirs();
							// Errors are only printed, so one unreadable file does not stop the
							// other tasks.
							try {
								makeNewChain(file.getAbsolutePath() , order,outfileString.getAbsolutePath(),sampleLimit);
							} catch (ClassNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					});
		
			}
		}
		// shutdown stops new tasks, and awaitTermination then blocks until every queued file is
		// processed or the timeout passes.
		pool.shutdown();
		try {
			pool.awaitTermination(30, TimeUnit.DAYS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Loads the chain from outfile, trains it on infile, and writes it back to the same outfile
	 * path.
	 */
	public static void appendToExistingChain(String infile, String outfile, int sampleLimit) throws ClassNotFoundException, IOException {
    	MarkovChain c = MarkovChain.fromBytes(outfile);
		appendToExistingChain(c, new File(infile),sampleLimit);
		c.toBytes(outfile);
	}
	
	public static void appendToExistingChain(MarkovChain chain, File sub, int sampleLimit) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(sub));
		String line = null;
		int lines=0;
		// readLine runs before the limit check, so the line that fails the check is read and
		// dropped. With sampleLimit 2, lines one and two are added and the third ends the loop;
		// with 0, nothing is added. Empty lines count as samples.
		while ((line = br.readLine()) != null&&lines++<sampleLimit) {
			chain.addSample(line);
		}
		br.close();
	}
	/**
	 * Same loop as the overload above, but each line is split with the given tokenizer instead of
	 * the chain's default.
	 */
	public static void appendToExistingChain(MarkovChain chain, File sub, int sampleLimit, MarkovChain.Tokenizer lineTokenzier) throws IOException {
		BufferedReader br = new BufferedReader(new FileReader(sub));
		String line = null;
		int lines=0;
		while ((line = br.readLine()) != null&&lines++<sampleLimit) {
			chain.addSample(line, lineTokenzier);
		}
		br.close();
	}
	
	/**
	 * generate one chain per subfolder in inFolder. Save chains to binaries in
	 * outPutFolder. Also generate a basic pdgf xml template for each of the
	 * generated chains
	 * 
	 * @param inFolder
	 * @param order
	 * @param outPutFolder
	 * @throws IOException
	 */
	private static void makeChainsFolder(String inFolder, int order,
			String outPutFolder, int sampleLimit) throws IOException {
		// Only direct subdirectories of inFolder become chains; plain files at the top level are
		// skipped.
		File folder = new File(inFolder);
		StringBuilder sb = new StringBuilder();
		for (File subfolder : folder.listFiles()) {
			System.out.println("Processing subfolder: " + subfolder);
			if (subfolder.isDirectory()) {
				processFolder(subfolder, order, outPutFolder, sb,sampleLimit);
			}
		}
		// Written after all subfolders are done, so the XML file holds one generator block per
		// chain in listFiles order.
		PrintWriter pw=new PrintWriter(IOUtil.newFile(new File(outPutFolder), "markovPDGFTemplates.xml"));
		pw.print(sb);
		pw.close();
		System.out.println(sb);
	}

	private static void processFolder(File folder, int order, 
			String outPutFolder, StringBuilder sb, int sampleLimit) throws IOException {
		// sampleLimit applies to each file in the folder on its own, not to the folder's total.
		MarkovChain chain = new MarkovChain(order);
		File[] subs = folder.listFiles();
		for (File sub : subs) {
			System.out.println("Processing input file: " + sub);
			if (sub.isFile()) {
				appendToExistingChain(chain, sub,sampleLimit);
			}
		}
		// This path goes into the XML template; the same name is passed to newFile again for the
		// actual write.
		File outFile = IOUtil.newFile(new File(outPutFolder), folder.getName()
				+ "_markov.bin");
		chain.toBytes(IOUtil.newFile(new File(outPutFolder),
				folder.getName() + "_markov.bin"));
		printMarkovGenerator(chain, outFile, sb, 1);
	}
	
	
	/**
	 * Indents by two spaces per level, e.g. tidx 2 gives four leading spaces, then adds the text
	 * and a newline.
	 */
	private static void println(String xmlStart, StringBuilder sb, int tidx) {
		for(int i=0;i<tidx;i++){
			sb.append("  ");
		}
		sb.append(xmlStart).append("\n");
		
	}

	/**
	 * Appends a block like <gen_MarkovChainGenerator> with min, max and file child elements, one
	 * level deeper than the opening tag, and then the closing tag. The min and max values are the
	 * shortest and longest sample lengths the chain recorded.
	 */
	private static void printMarkovGenerator(MarkovChain chain, File file,
			StringBuilder c, int tidx) {
		println(xmlNodeStart("gen_" + MarkovChainGenerator.class.getSimpleName()), c, tidx);
		println(xmlNodeSimple("min", chain.getMinSampleLen()+""), c, tidx+1);
		println(xmlNodeSimple("max", chain.getMaxSampleLen()+""), c, tidx+1);
		println(xmlNodeSimple("file", file.getAbsolutePath()), c, tidx+1);
		println(xmlNodeEnd("gen_" + MarkovChainGenerator.class.getSimpleName()), c, tidx);

	}

	/**
	 * The text content is placed between the tags exactly as given, e.g. ("min","3") gives
	 * <min>3</min>.
	 */
	private static String xmlNodeSimple(String nodeName,
			String nodeTextContent) {
		return xmlNodeStart(nodeName) + (nodeTextContent)
				+ xmlNodeEnd(nodeName);
	}

	private static String xmlNodeStart(String string) {
		return "<" + (string) + ">";
	}

	private static String xmlNodeEnd(String string) {
		return "</" + (string) + ">";
	}

}
