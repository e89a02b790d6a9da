package com.qualario.jetblackpro.graph;

/**
 * A value that can be plotted, together with the label shown for it.
 */
public interface Graphable {

    public abstract float getValue();
    
    // Primarily for the graph.
    public abstract String getDateStrForGraph();
}
