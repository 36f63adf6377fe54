/*
 * Lets callers capture a ticket, then check it; each invalidate call bumps the generation, making
 * all earlier tickets stale.
 */
package com.branovio.xuanji.core.state

class SessionOperationGate {
    data class Ticket(
        val generation: Long,
        val token: String?,
        val owner: String
    )

    private var generation = 0L

    @Synchronized
    fun invalidate() {
        generation += 1
    }

    @Synchronized
    fun capture(token: String?, owner: String): Ticket =
        Ticket(generation, token, owner)

    /**
     * Also requires token and owner to match the capture; two null tokens count as matching.
     */
    @Synchronized
    fun isCurrent(ticket: Ticket, token: String?, owner: String): Boolean =
        isSameGeneration(ticket) && ticket.token == token && ticket.owner == owner

    @Synchronized
    fun isSameGeneration(ticket: Ticket): Boolean =
        ticket.generation == generation
}
