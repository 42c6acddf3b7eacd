package draletra.test.docker

trait Databases {

  /**
   * Only draletra has create = false, so performEvolutions issues a create statement for every other
   * entry before evolutions run.
   */
  lazy val databases = Seq(
    DB("draletra", "DB_DEFAULT_URL", "default", create = false),
    DB("draletra_analysis", "DB_ANALYSIS_URL", "analysis", create = true),
    DB("draletra_filestore", "DB_FILESTOREDATABASE_URL", "fileStoreDatabase", create = true),
    DB("draletra_jobs", "DB_JOBS_URL", "jobs", create = true),
    DB("draletra_metrics", "DB_METRICS_URL", "metrics", create = true),
    DB("draletra_results", "DB_RESULTS_URL", "results", create = true),
    DB("draletra_listener", "DB_LISTENER_URL", "listener", create = true),
    DB("draletra_crow", "DB_CROW", "crow", create = true)
  )
}
