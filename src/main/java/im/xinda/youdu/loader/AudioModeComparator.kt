/*
 * Contract that decides whether an actual AudioSpeaker mode satisfies an expected one.
 */
package im.xinda.youdu.loader

interface AudioModeComparator {

	fun matchesMode(expected: AudioSpeaker.Mode, actual: AudioSpeaker.Mode): Boolean
}
