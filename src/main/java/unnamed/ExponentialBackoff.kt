package unnamed

import kotlin.math.pow
import util.random.RandomSource

/**
 * Реализация алгоритма exponential backoff с jitter.
 *
 * @param initialDelayMs Начальный интервал ожидания в миллисекундах
 * @param maxDelayMs Максимальный интервал ожидания в миллисекундах
 * @param multiplier Множитель в геометрической прогрессии
 * @param jitterFactor Параметр, регулирующий случайность
 */
class ExponentialBackoff(
    private val initialDelayMs: Long = 1000L, // 1 сек
    private val maxDelayMs: Long = 60_000L, // 60 сек
    private val multiplier: Double = 2.0,
    private val jitterFactor: Double = 0.1
) {
    /**
     * Counts delays issued since the last reset. It sets the exponent.
     */
    private var attemptCount: Int = 0

    /**
     * Вычисляет следующую задержку в соответствии с формулой:
     *
     * delayMs(attempt) = max(initialDelayMs, min(maxDelayMs, initialDelayMs * multiplier ^ attempt) * (1 + jitterFactor * (2 * rnd - 1)))
     */
    fun nextDelayMs(): Long {
        // With the defaults, attempts 0..6 give 1000, 2000, 4000, 8000, 16000, 32000, then 60000
        // (64000 capped). Jitter is applied after the cap, so a delay can reach 66000.
        val calculatedDelay = (initialDelayMs * multiplier.pow(attemptCount)).toLong().coerceAtMost(maxDelayMs)
        
        // Нижняя граница для jitter (initialDelayMs)
        val minDelay = initialDelayMs
        
        // Задержка со случайным отклонением не более чем на jitterFactor
        val maxJitterDelay = calculatedDelay + (calculatedDelay * jitterFactor * (RandomSource.nextDouble() * 2 - 1)).toLong()
        
        // Финальное значение ограничено снизу
        val delayWithJitter = maxJitterDelay.coerceAtLeast(minDelay)
        
        // Only advances when a delay is handed out.
        attemptCount++
        
        return delayWithJitter
    }

    /**
     * Сбрасывает счетчик попыток
     *
     */
    fun reset() {
        attemptCount = 0
    }
}
