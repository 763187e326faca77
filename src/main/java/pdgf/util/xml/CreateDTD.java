/*
 * Writes pdgfSchema.dtd in the structure folder of Constants.CONFIG_FILE_DIR by copying
 * pdgfSchemaBase.dtd byte for byte and appending declarations built at run time. The v2 layout
 * adds an enumeration of allowed generator name attributes. The v3 layout declares a field element
 * whose children are gen:-prefixed elements, one per generator plugin, each shaped by that
 * generator's parser lists. Both layouts then get a field type enumeration from the constant names
 * of java.sql.Types. Generator names follow one rule throughout: simple class name for plugins in
 * PackageLocator's package, full name otherwise, with names containing $ left out.
 */
package pdgf.util.xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.nio.channels.FileChannel;
import java.sql.Types;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import pdgf.Controller;
import pdgf.core.parser.AbstractParser;
import pdgf.generator.PackageLocator;
import pdgf.plugin.Generator;
import pdgf.util.Constants;

/**
 * Generates the PDGF DTD schema from the base DTD and the available generator plugins.
 */
public class CreateDTD {

    /**
     * These numbers match those of the Version enum, which is what main uses to pick the layout.
     */
    static final int VERSION_v2 = 2; //hierarchy
    static final int VERSION_v3 = 3; //flatten
    static final int VERSION_DEFAULT = VERSION_v2;
    /**
     * Holds parser element names already declared during one appendGeneratorNodes run. A DTD may
     * declare an element type only once, so a parser shared by several generators is emitted a
     * single time.
     */
    private static final Set<String> declaredParserElements = new HashSet<String>();
    
    enum Version {Version_v2(2), Version_v3(3);
        public static Version DEFAULT_VERSION = Version_v2;
        int version;
        Version(int version){ this.version=version; }
        public int getVersioNumber(){ return version; }
        /**
         * Numbers at or below the smallest version map to it, so 0 or 2 give Version_v2; larger
         * numbers need an exact match, so 3 gives Version_v3 and 4 gives null.
         */
        public static Version getVersion(int versionNumber){
            if(versionNumber<=values()[0].version) return values()[0]; //smallest number
            if(versionNumber>=values()[values().length-1].version) for(Version v : values()) if(v.version==versionNumber) return v;
            return null;
        }
        public String toString(){
            return name()+"="+version;
        }
    };
    
    public static void main(String[] args) 
            throws IOException, NoSuchFieldException, SecurityException, InstantiationException, IllegalAccessException {
        Version version = Version.DEFAULT_VERSION;
        // Integer.parseInt throws NumberFormatException for a non-numeric argument, and a null
        // version makes the switch below throw NullPointerException.
        if(args.length>0) version = Version.getVersion(Integer.parseInt(args[0]));
        
        File srcFile = new File(Constants.CONFIG_FILE_DIR+File.separator+"structure"+File.separator+"pdgfSchemaBase.dtd");
        File destFile = new File(Constants.CONFIG_FILE_DIR+File.separator+"structure"+File.separator+"pdgfSchema.dtd");
        FileInputStream source = new FileInputStream(srcFile);
        // Opening the FileOutputStream creates or truncates pdgfSchema.dtd, so each run replaces
        // the previous output.
        FileOutputStream destination = new FileOutputStream(destFile);
        OutputStreamWriter outWriter = new OutputStreamWriter(destination);
        FileChannel sourceFileChannel = source.getChannel();
        FileChannel destinationFileChannel = destination.getChannel();
        try {
            // transferTo writes through the destination channel, which shares its position with
            // the stream under outWriter, so the generated text lands after the copied base
            // content.
            long size = sourceFileChannel.size();
            // Transfer data from source channel.
            sourceFileChannel.transferTo(0, size, destinationFileChannel);
            //first file copied. Now add the generator and type information
            StringBuilder sb = new StringBuilder();
            sb.append("\n<!-- ###AUTO GENERATED ###-->\n");
            System.out.println("Generating DTD schema for PDGF "+version+"\nOutput to file: "+destFile);
            switch(version){
            case Version_v2: 
                appendGeneratorNameAttributes(sb); 
                break;
            case Version_v3:
                appendGeneratorNodes(sb);
                break;
            default: throw new IllegalArgumentException("Developer exception. Unhandled switch case '"+version+" for enum 'Version'.");
            }
            appendFieldTypeAttributes(sb);
            outWriter.write(sb.toString());
        } finally {
            // Closing outWriter flushes the generated text and closes the destination stream
            // beneath it.
            outWriter.close();
            source.close();
        }
        System.out.println("Finished generating DTD");
    }



    private static void appendFieldTypeAttributes(StringBuilder sb) throws NoSuchFieldException, SecurityException {
        // VARCHAR is written first so it heads the enumeration, and the loop skips it so it is not
        // listed twice. The result reads (VARCHAR|...) #REQUIRED, with the remaining names in
        // getFields order.
        Field firstfield = Types.class.getField("VARCHAR");
        sb.append("<!ATTLIST field type (");
        sb.append(firstfield.getName()).append('|');
        for (Field field : Types.class.getFields()) {
            if(!field.getName().equals(firstfield.getName())){
                sb.append(field.getName());
                sb.append('|');
            }
        }
        if(sb.charAt(sb.length()-1)=='|') sb.setLength(sb.length()-1);
        sb.append(") #REQUIRED  >\n");
    }


    protected static void appendGeneratorChilds
        (   String name, 
            Class clazz,
            StringBuilder sb
        ) throws InstantiationException, IllegalAccessException
    {
        // The plugin is instantiated only to read its parser lists, through its no-argument
        // constructor. An abstract class or one without such a constructor throws
        // InstantiationException.
        Generator generator = (Generator) clazz.newInstance();
        List<AbstractParser> attrParsers = generator.getAttrParserList();
        List<AbstractParser> nodeParsers = generator.getNodeParserList();
        
        sb.append("\n<!-- ### Begin: Generator ").append(name).append(" ### -->\n");
        sb.append("<!ELEMENT ").append(name);
        // Example: node parsers a (required) and b (optional) give <!ELEMENT gen:X (a,b?) >, while
        // a generator without node parsers gets EMPTY content.
        if(nodeParsers.isEmpty()){
            sb.append(" EMPTY >\n");
        } else {
            sb.append(" (");
            for (AbstractParser parser : nodeParsers) {
                sb.append(parser.getName());
                if(!parser.isRequired()) sb.append('?'); //optional. not required
                sb.append(',');
            }
            if(sb.charAt(sb.length()-1)==',') sb.setLength(sb.length()-1);
            sb.append(") >\n");
        }
        
        if(!attrParsers.isEmpty()){
            sb.append("<!ATTLIST ").append(name).append(" \n");
            for (AbstractParser parser : attrParsers) {
                sb.append('\t').append(parser.getName()).append(" CDATA ");
                if(parser.isRequired())
                    sb.append("#REQUIRED");
                else 
                    sb.append("#IMPLIED");
                sb.append('\n');
            }
            sb.append(">\n");
        }
        
        //append childs, if required and not yet declared by another generator
        for (AbstractParser parser : nodeParsers) {
            // Set.add returns false for a name seen before, so only the first generator using a
            // parser emits its ANY declaration.
            if(declaredParserElements.add(parser.getName())) appendParserChilds(parser,sb);
        }
        sb.append("<!-- ### END Generator: ").append(name).append(" ### -->\n");
    }

    protected static void appendParserChilds(AbstractParser parser, StringBuilder sb) 
            throws InstantiationException, IllegalAccessException 
    {
        sb.append("<!ELEMENT ").append(parser.getName()).append(" ANY >\n");
    }

    /**
     * Will add gen:*name* for each available generator
     * 
     * Used for {@link #VERSION_v3}
     */
    protected static void appendGeneratorNodes(StringBuilder sb) throws InstantiationException, IllegalAccessException {
        String name;
        // Clearing lets a repeated call in the same JVM declare parser elements again in its new
        // output.
        declaredParserElements.clear();
        sb.append("<!ELEMENT field ("); //generator name determination duplicated from below
        //the following reflects how generator name is chosen (i.e., class name or if possible simple class name)
        List<Class>genPlugins = Controller.getInstance().getPlugins(Generator.class);
        // This loop and the next must apply identical naming and skip rules, or the field content
        // model would name elements that are never declared.
        for (Class<?> plugin : genPlugins) {
            //take simple name for package pdgf.generator, but full class name for others
            if(plugin.getPackage()==PackageLocator.class.getPackage())
                name = plugin.getSimpleName();
            else
                name = plugin.getName();
            
            //skip inner classes (indicated by $-symbol)
            if(name.contains("$")) continue; 
            sb.append("gen:");

            sb.append(name).append('?');
            sb.append(',');
        }
        // Example: plugins A and B in PackageLocator's package yield <!ELEMENT field
        // (gen:A?,gen:B?) >.
        if(sb.charAt(sb.length()-1)==',') sb.setLength(sb.length()-1);
        sb.append(") >\n");
        //generate element and attribute declarations per generator
        for (Class<?> plugin : genPlugins) {
            //take simple name for package pdgf.generator, but full class name for others
            if(plugin.getPackage()==PackageLocator.class.getPackage())
                name = plugin.getSimpleName();
            else
                name = plugin.getName();
            
            //skip inner classes (indicated by $-symbol)
            if(name.contains("$")) continue; 
            appendGeneratorChilds("gen:"+name,plugin,sb);
        }
    }


    protected static void appendGeneratorNameAttributes(StringBuilder sb) {
        String name;
        sb.append("<!ATTLIST generator name (");
        //the following reflects how generator name is chosen (i.e., class name or if possible simple class name)
        List<Class>genPlugins = Controller.getInstance().getPlugins(Generator.class);
        for (Class<?> plugin : genPlugins) {
            //take simple name for package pdgf.generator, but full class name for others
            if(plugin.getPackage()==PackageLocator.class.getPackage())
                name = plugin.getSimpleName();
            else
                name = plugin.getName();
            //skip inner classes (indicated by $-symbol)
            if(name.contains("$")) continue; 

            sb.append(name);
            sb.append('|');
        }
        // Example: plugins A and B in PackageLocator's package plus other.C elsewhere give
        // <!ATTLIST generator name (A|B|other.C) #REQUIRED >. If no name was added, the last
        // character is ( and nothing is trimmed.
        if(sb.charAt(sb.length()-1)=='|') sb.setLength(sb.length()-1);
        sb.append(") #REQUIRED >\n");
    }

}
