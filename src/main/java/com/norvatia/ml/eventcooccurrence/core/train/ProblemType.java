/*
 * Clustering methods that train can apply to the pairwise score matrix.
 */
package com.norvatia.ml.eventcooccurrence.core.train;

public enum ProblemType {
  CLIQUES,
  COMMUNITIES,
  CONNECTED_COMPONENTS
}
