package pdgf.core.dataGenerator.scheduler;

import pdgf.common.util.xml.XmlException;
import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Partitioner;
import pdgf.core.dbSchema.Project;
import pdgf.core.dbSchema.Table;
import pdgf.core.exceptions.ConfigurationException;
import pdgf.core.exceptions.NotSupportedException;
import pdgf.core.parser.BooleanParser;
import pdgf.util.StaticHelper;

/**
 * Partitions tables horizontally, so each node generates a range of rows.
 * Static tables are generated whole and can be excluded on all but the first
 * node; incremental update tables are only supported on a single node.
 */
public class DefaultPartitioner extends Partitioner {
  public DefaultPartitioner() throws ConfigurationException {
    super(""+StaticHelper.d("")+"");
  }

  @Override
  public Partition getPrePartition(Project p, Table t) {
    int tableID = t.getTableID();
    int updateID = 0;
    long rowStart = 0;
    long rowStop = t.getSize() - 1;
    return new Partition(tableID, updateID, rowStart, rowStop);
  }

  @Override
  public Partition getNodePartition(Project p, Partition prepartition) {
    int tableID = prepartition.getTableID();
    int updateID = prepartition.getUpdateID();
    boolean exclude = prepartition.isExcluded;


    long nodeTableStart;
    long nodeTableStop;
    Table table = p.getTable(tableID);

    if (table.isStatic()) {
      nodeTableStart = prepartition.rowStart;
      nodeTableStop = prepartition.rowStop;
      if (!isStaticTableOnAllNodes() && p.getNodeNumber() > 1) {
        exclude = true;
      }
    } else if (table.isIncrementalUpdate()) {
      nodeTableStart = prepartition.rowStart;
      nodeTableStop = prepartition.rowStop;
      if (p.getNodeCount() != 1) {
        throw new NotSupportedException(""+StaticHelper.d("")+"");
      }
    } else {
      long rows = (prepartition.rowStop - prepartition.rowStart) + 1;
      nodeTableStart = prepartition.rowStart
          + StaticHelper.getPartitionStart(
              rows,
              p.getNodeCount(),
              p.getNodeNumber()) - 1;
      nodeTableStop = prepartition.rowStart
          + StaticHelper.getPartitionStop(
              rows,
              p.getNodeCount(),
              p.getNodeNumber()) - 1;
    }
    return new Partition(tableID, updateID, nodeTableStart, nodeTableStop,
        exclude);
  }

  @Override
  protected void initStage0_configParsers() throws ConfigurationException {
    addAttrParser(new BooleanParser<Element>(
        false, true, ATTRIBUTE_PARSER_isStaticTableOnAllNodes,
        ATTRIBUTE_PARSER_isStaticTableOnAllNodes_desc, this) {
      @Override
      public void retrieveParsedValues(boolean theParsedValue)
          throws XmlException, ConfigurationException {
        isStaticTableOnAllNodes = theParsedValue;
      }
    });
  }

  @Override
  public void initialize(int workers) throws ConfigurationException,
      XmlException {
  }

  private static final String ATTRIBUTE_PARSER_isStaticTableOnAllNodes =
      "" + StaticHelper.d("") + "";
  private static final String ATTRIBUTE_PARSER_isStaticTableOnAllNodes_desc =
      "" + StaticHelper.d("") + "";
  private boolean isStaticTableOnAllNodes = true;

  public boolean isStaticTableOnAllNodes() {
    return isStaticTableOnAllNodes;
  }

  public void setStaticTableOnAllNodes(boolean isStaticTableOnAllNodes) {
    this.isStaticTableOnAllNodes = isStaticTableOnAllNodes;
  }
}
