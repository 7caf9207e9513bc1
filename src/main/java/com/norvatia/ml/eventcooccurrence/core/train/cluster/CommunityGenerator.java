/*
 * Merges heavily overlapping cliques into communities in the manner of k-clique percolation. The
 * constructor keeps only cliques of at least k vertices, buildOverlapGraph links two kept cliques
 * when they share at least k-1 vertices, and findCommunities takes each connected group of linked
 * cliques and unions their vertices. findCommunities must receive the map built by this same
 * instance, because its keys are positions in this instance's filtered list.
 */
package com.norvatia.ml.eventcooccurrence.core.train.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommunityGenerator {

	private int minimumSizeForCliques;
	/**
	 * Holds only the cliques that passed filterCliques; every index in the overlap graph is a
	 * position in this list.
	 */
	private List<Set<Integer>> maximalCliques;

	public CommunityGenerator(int minimumSizeForCliques, List<Set<Integer>> maximalCliques) {
		super();
		this.minimumSizeForCliques = minimumSizeForCliques;
		this.maximalCliques = filterCliques(maximalCliques, minimumSizeForCliques);
	}
	
	/**
	 * Returns a new list that keeps the input order and leaves the input list untouched.
	 */
	public static List<Set<Integer>> filterCliques(List<Set<Integer>> cliques, int k) {
      List<Set<Integer>> filtered = new ArrayList<>();
      for (Set<Integer> clique : cliques) {
          if (clique.size() >= k) {
              filtered.add(clique);
          }
      }
      return filtered;
  }

	/**
	 * There is one key from 0 to n-1 for each kept clique, and each link is stored in both
	 * directions. Every pair of cliques is intersected once, on a copy, so the cost grows with the
	 * square of the clique count. A clique with no partner keeps an empty list.
	 */
	public Map<Integer, List<Integer>> buildOverlapGraph() {
		Map<Integer, List<Integer>> graph = new HashMap<>();
		// Initialize graph
		for (int i = 0; i < maximalCliques.size(); i++) {
			graph.put(i, new ArrayList<>());
		}
		for (int i = 0; i < maximalCliques.size(); i++) {
			Set<Integer> ci = maximalCliques.get(i);
			for (int j = i+1; j < maximalCliques.size(); j++) {
				Set<Integer> cj = maximalCliques.get(j);
				Set<Integer> intersection = new HashSet<>(ci);
				intersection.retainAll(cj); // Intersection
				// If size >= k-1, connect the two cliques
				if (intersection.size() >= minimumSizeForCliques-1) {
					graph.get(i).add(j);
					graph.get(j).add(i);
				}
			}
		}
		return graph;
	}	
	
	
	public List<Set<Integer>> findCommunities(Map<Integer, List<Integer>> graph) {
      List<Set<Integer>> communities = new ArrayList<>();
      Set<Integer> visited = new HashSet<>();

      // Each unvisited index starts a new component. An isolated clique therefore becomes its own
      // community, and every kept clique ends up in exactly one community.
      for (int node : graph.keySet()) {
          if (!visited.contains(node)) {
              Set<Integer> component = new HashSet<>();
              dfs(node, graph, visited, component);

              // The same vertex can appear in more than one community, because a vertex can belong
              // to cliques that fall in different components.
              Set<Integer> merged = new HashSet<>();
              for (int idx : component) {
                  merged.addAll(maximalCliques.get(idx));
              }

              communities.add(merged);
          }
      }
      return communities;
  }

  /**
   * Walks depth-first from the node and marks each index visited before it recurses, so each index
   * is added to only one component, and to that component only once.
   */
  private void dfs(int node, Map<Integer, List<Integer>> graph, Set<Integer> visited, Set<Integer> component) {
      visited.add(node);
      component.add(node);
      for (int neighbor : graph.get(node)) {
          if (!visited.contains(neighbor)) {
              dfs(neighbor, graph, visited, component);
          }
      }
  }	
}
