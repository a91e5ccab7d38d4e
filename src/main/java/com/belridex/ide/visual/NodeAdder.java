/*
 * Background thread that adds node 900, then every five seconds adds the next Integer node
 * counting up from 100 and links node 900 to it, without end.
 */
package com.belridex.ide.visual;

import com.belridex.graph.Edge;
import com.belridex.graph.Graph;

class NodeAdder extends Thread
{
	private final Graph graph;

	NodeAdder(Graph graph)
	{
		this.graph = graph;
	}

	public void run()
	{
		Integer link = new Integer(900);
		graph.addNode(link);
		Integer to;
		int count = 100;
		while (true){
			try {
				System.out.println("I am sleeping.");
				Thread.currentThread().sleep(5000);
			} catch(Exception e){}
			to = new Integer(count++);
			graph.addNode(to);
			graph.addEdge(new Edge(link, to, true));
			// The printed count is one past the node just added: after adding node 100 it prints
			// "Added:101".
			System.out.println("Added:"+count);
		}
	}
}
