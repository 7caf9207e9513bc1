/*
 * Builds an undirected weighted graph from the upper triangle of a score matrix, linking indices i
 * and j when their score reaches a threshold. It then groups those indices in three ways: as
 * connected components, as maximal cliques sorted largest first, and as communities formed by
 * percolating large cliques through CommunityGenerator and then adding the remaining small
 * cliques. The constructor fills the graph once and the other methods only read it, so every query
 * sees the same edges. The groupings are lists of index sets, which convertListToIDClusterMap can
 * key by 1-based IDs.
 */
package com.norvatia.ml.eventcooccurrence.core.train.cluster;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jgrapht.alg.clique.PivotBronKerboschCliqueFinder;
import org.jgrapht.alg.connectivity.ConnectivityInspector;
import org.jgrapht.graph.DefaultWeightedEdge;
import org.jgrapht.graph.SimpleWeightedGraph;

public class ClusterGenerator {
	/**
	 * Vertices are matrix indices. A vertex is added only when at least one of its pair scores
	 * meets the threshold, so an index with no qualifying pair is absent from every result.
	 */
	private SimpleWeightedGraph<Integer, DefaultWeightedEdge> metricPairScoreGraph = null;
	/**
	 * Counts pairs that passed the threshold. This equals the number of edges, since each pair
	 * with i<j is visited exactly once.
	 */
	private int validEdgesCount = 0;
	
	
	public ClusterGenerator(float[][] allScoresMatrix, double minimumCooccurrenceScore) {
		metricPairScoreGraph = new SimpleWeightedGraph<Integer, DefaultWeightedEdge>(DefaultWeightedEdge.class);
		constructCoocScoreGraph(allScoresMatrix, minimumCooccurrenceScore);
	}
	
	private void constructCoocScoreGraph(float[][] allScoresMatrix, double minimumCooccurrenceScore) {
		for(int i=0;i<allScoresMatrix.length;i++) {
			// Only cells with j>i are read, so the diagonal and the lower triangle are ignored;
			// rows may differ in length.
			for(int j=i+1;j<allScoresMatrix[i].length;j++) {
				float currentPairScore = allScoresMatrix[i][j];
				// The threshold is inclusive: with 0.5, a score of 0.5 makes an edge and 0.49 does
				// not. A NaN score fails the comparison and adds nothing.
				if(currentPairScore >= minimumCooccurrenceScore) {					
					metricPairScoreGraph.addVertex(i);
					metricPairScoreGraph.addVertex(j);
					metricPairScoreGraph.addEdge(i, j);
					metricPairScoreGraph.setEdgeWeight(i, j, currentPairScore);		
					validEdgesCount++;
				}
			}
		}
	}
	
	public List<Set<Integer>> getConnectedComponents(){
        ConnectivityInspector<Integer, DefaultWeightedEdge> ci = new ConnectivityInspector<>(metricPairScoreGraph);
        // Each set is a group of indices that are all reachable from one another through threshold
        // edges.
        return ci.connectedSets();
	}
	
	public List<Set<Integer>> getCliquesPivot(){
		PivotBronKerboschCliqueFinder<Integer, DefaultWeightedEdge> finder =
       		new PivotBronKerboschCliqueFinder<>(metricPairScoreGraph);
       // find the maximal cliques in the graph
        Iterator<Set<Integer>> cliquesIterator = finder.iterator();
        List<Set<Integer>> cliques = new ArrayList<>();
        while (cliquesIterator.hasNext()) {
            // Each clique the finder yields is copied into a new HashSet before it is stored.
            cliques.add(new HashSet<>(cliquesIterator.next()));
        }
        
        // Sort cliques by size in descending order
        cliques.sort((c1, c2) -> Integer.compare(c2.size(), c1.size()));
        return cliques;
	}
	
	
	/**
	 * Cliques of at least minimumSizeForCliques vertices are merged wherever two of them share at
	 * least minimumSizeForCliques-1 vertices, and smaller cliques of two or more vertices are then
	 * appended unchanged. With 3, {1,2,3} and {2,3,4} share two vertices and become {1,2,3,4},
	 * while {5,6} is appended as it is. A value of 1 or less links every kept clique to every
	 * other, so they all merge into one community.
	 */
	public List<Set<Integer>> getCommunities(int minimumSizeForCliques){
		List<Set<Integer>> cliques = getCliquesPivot();
		CommunityGenerator communityGenerator = new CommunityGenerator(minimumSizeForCliques, cliques);
		
		// Build an overlap graph for cliques (we treat it as graph of communities)
		Map<Integer, List<Integer>> overlapGraph = communityGenerator.buildOverlapGraph();
		
		// K-Clique Percolation and community generation algorithm
		List<Set<Integer>> largeCommunities = communityGenerator.findCommunities(overlapGraph);
		
		List<Set<Integer>> smallCliques = new ArrayList<>();
		for (Set<Integer> clique : cliques) {
			if (clique.size() < minimumSizeForCliques && clique.size()>1) {
				smallCliques.add(clique);
			}
		}
		largeCommunities.addAll(smallCliques);
		return largeCommunities;
	}
	
	/*
	 * Generate unique IDs for clusters/cliques
	 */
	public Map<Integer,Set<Integer>> convertListToIDClusterMap(List<Set<Integer>> clusters){
		// IDs start at 1 and follow list order, so the first cluster gets 1 and the third gets 3.
		// A null or empty list gives an empty map.
		Map<Integer,Set<Integer>> indexedMap =  new HashMap<>();
		if(clusters==null || clusters.isEmpty()) {
			return indexedMap;
		}
		// Generate unique IDs for clusters and clustered events map
		for(int i = 0; i < clusters.size(); i++) {
			indexedMap.put(i+1, clusters.get(i));
		}
		return indexedMap;
	}


	public int getValidEdgesCount() {
		return validEdgesCount;
	}


	/**
	 * Replaces only the counter; the graph built in the constructor is not changed.
	 */
	public void setValidEdgesCount(int validEdgesCount) {
		this.validEdgesCount = validEdgesCount;
	}	
}
