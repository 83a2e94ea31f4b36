package tech.belrelix.ladybird

import java.util.concurrent.ScheduledThreadPoolExecutor

/** The single thread on which the engine schedules its timers. */
class TimerExecutorService : ScheduledThreadPoolExecutor(1)
