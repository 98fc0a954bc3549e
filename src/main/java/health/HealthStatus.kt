package health

/** The health of a display parameter as its profile's getHealthStatus function names it. */
enum class HealthStatus {
    OK,
    WARNING,
    ERROR
}
