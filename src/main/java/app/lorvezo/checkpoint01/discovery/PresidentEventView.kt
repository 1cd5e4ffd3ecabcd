/*
 * Lists the three views a president's event screen can show.
 */
package app.lorvezo.checkpoint01.discovery

enum class PresidentEventView { NEW, SELECT_DRAFT, EDIT_DRAFT }
