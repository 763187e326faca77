package pdgf.core.parser;

import java.util.HashMap;

import org.w3c.dom.Node;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Project;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.plugin.Scheduler;
import pdgf.util.ElementFactory;

public class SchedulerNodeParser extends AbstractParser<Project> {
    private static final HashMap<Node,Scheduler> cache = new HashMap<>();
    private Scheduler tmpSched;
    private Node tmpNode;
    
    public SchedulerNodeParser(boolean required, boolean used, String name, String desc, Project parent) throws ConfigurationException {
        super(required, used, name, parent, desc, Scheduler.class);
    }
    
    @Override
    public void parse(Node node) throws XmlException, ConfigurationException {
        if((tmpSched=cache.get(node)) == null){
            tmpSched = getNewScheduler(node);
            tmpNode = node;
            cache.put(node,tmpSched);
        }
    }
    
    public static Scheduler getNewScheduler(Node node) throws XmlException, ConfigurationException{
        return ElementFactory.instance().<Scheduler>getElementInstance(node, Scheduler.class, null, "generation");
    }
    
    public Scheduler getScheduler(){
        return tmpSched;
    }
    
     public void setScheduler(Scheduler s){
        tmpSched = s;
    }
}
