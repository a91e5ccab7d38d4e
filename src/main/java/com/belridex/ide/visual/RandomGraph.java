package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Builds a sample graph of the numbers 3 to 30, with an edge from each
 * number to each of its multiples.
 */
public class RandomGraph
    {
    public static Graph random ()
        {
        Graph g = new Graph ();
        Set numbers = new HashSet ();
        for (int i = 3; i <= 30; i++)
            {
            Number n = new Integer (i);
            g.addNode (n);
            for (Iterator j = numbers.iterator (); j.hasNext (); )
                {
                Number m = (Number)j.next ();
                // Each earlier number that divides n gets an edge to n, so 6 is joined from 3 and
                // 30 is joined from 3, 5, 6, 10 and 15.
                if (n.intValue() % m.intValue () == 0)
                    g.addEdge (new Edge (m, n, false));
                }
            // n is added only after its own divisor check, so no number gets an edge to itself.
            numbers.add (n);
            }
        return g;
        }
    }
