/*
 * Makes the pipeline operator type of ZAggregationFramework available under the aggregation
 * package, as an alias.
 */
package reactivemongo.zio

package object aggregation {
  final type PipelineOperator = ZAggregationFramework.PipelineOperator
}
