/*
 * Builds a JGraphX graph by walking an element tree recursively. Each element object gets one
 * vertex and each parent-child link one edge, and each reference gets a labelled edge to its
 * target field. The graph is then given a hierarchical layout and shown in a Swing window. The
 * graph and the vertex map are instance state, so a second call on the same instance draws into
 * the same graph and reuses vertices already made.
 */
package pdgf.util;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JFrame;

import com.mxgraph.layout.hierarchical.mxHierarchicalLayout;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.view.mxGraph;

import pdgf.core.dbSchema.Element;
import pdgf.core.dbSchema.Field;
import pdgf.core.dbSchema.Reference;
import pdgf.core.dbSchema.Table;

/**
 * Shows the element tree of a table or field (fields, generators, references) as a graph in a
 * window. A reference gets an edge to the field it references.
 */
public class GeneratorDependencyGraphVisualizer {

	private final mxGraph graph = new mxGraph();
	/**
	 * Identity keys give one vertex per element object, so a field reached both as a child and as
	 * a reference target is drawn once.
	 */
	private final Map<Object, Object> vertices = new IdentityHashMap<Object, Object>();

	public void visualizeTable(Table table) {
		show("Table " + table.getName(), table);
	}

	public void visualizeField(Table table, Field field) {
		show("Field " + table.getName() + ":" + field.getName(), field);
	}

	private void show(String title, Element<?> root) {
		// Inserts and layout are batched in one model update; endUpdate in finally closes it even
		// if a step throws.
		graph.getModel().beginUpdate();
		try {
			add(root);
			new mxHierarchicalLayout(graph).execute(graph.getDefaultParent());
		} finally {
			graph.getModel().endUpdate();
		}
		JFrame frame = new JFrame(title);
		frame.getContentPane().add(new mxGraphComponent(graph));
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setSize(800, 600);
		frame.setVisible(true);
	}

	private Object add(Element<?> e) {
		Object v = vertex(e);
		for (Element<?> child : e.getChildren()) {
			graph.insertEdge(graph.getDefaultParent(), null, "", v, add(child));
		}
		// The target field may lie outside the walked tree; it then gets a vertex with only this
		// edge.
		if (e instanceof Reference && ((Reference) e).getRefField() != null) {
			graph.insertEdge(graph.getDefaultParent(), null, "references", v, vertex(((Reference) e).getRefField()));
		}
		return v;
	}

	private Object vertex(Element<?> e) {
		Object v = vertices.get(e);
		if (v == null) {
			v = graph.insertVertex(graph.getDefaultParent(), null, e.getClass().getSimpleName() + ": " + e.getName(), 0, 0, 180, 30);
			vertices.put(e, v);
		}
		return v;
	}
}
