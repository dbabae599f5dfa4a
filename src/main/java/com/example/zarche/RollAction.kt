/*
 * Plays one dice roll for the current player: it animates the die faces, announces the result
 * through onSpeak, and passes the turn unless the roll earns another throw. The caller owns all
 * the state holders, and isRolling stays true for the whole call. The function suspends for about
 * 0.6 s of animation, plus 1.7 s before a turn change, so it must run inside a coroutine.
 */
package com.example.zarche

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.random.Random
import kotlinx.coroutines.delay

suspend fun rollAction(
    diceCount: Int,
    activePlayers: SnapshotStateList<String>,
    onSpeak: (String) -> Unit,
    isRolling: MutableState<Boolean>,
    lastRollMessage: MutableState<String>,
    d1Result: MutableIntState,
    d2Result: MutableIntState,
    currentIndex: MutableIntState
) {
    isRolling.value = true
    lastRollMessage.value = "Търкаляне..."

    // Ten random frames, 60 ms apart; only the pair drawn after the loop counts.
    repeat(10) {
        d1Result.value = Random.nextInt(1, 7)
        d2Result.value = Random.nextInt(1, 7)
        delay(60)
    }

    val finalD1 = Random.nextInt(1, 7)
    val finalD2 = Random.nextInt(1, 7)
    d1Result.value = finalD1
    d2Result.value = finalD2

    val numbers = mapOf(1 to "едно", 2 to "две", 3 to "три", 4 to "четири", 5 to "пет", 6 to "шест")
    val sums = mapOf(2 to "две", 3 to "три", 4 to "четири", 5 to "пет", 6 to "шест", 7 to "седем", 8 to "осем", 9 to "девет", 10 to "десет", 11 to "единадесет", 12 to "дванадесет")

    val result = if (diceCount == 1) {
        if (finalD1 == 6) "${activePlayers[currentIndex.intValue]} хвърли шест! Голям късмет, пак си ти!"
        else "${activePlayers[currentIndex.intValue]} хвърли ${numbers[finalD1]}. Ред е на ${activePlayers[(currentIndex.intValue + 1) % activePlayers.size]}"
    } else {
        val sum = finalD1 + finalD2
        if (finalD1 == finalD2) "Охо, чифт ${numbers[finalD1]}! Сбор ${sums[sum]}. Браво, пак си ти, ${activePlayers[currentIndex.intValue]}!"
        else "${activePlayers[currentIndex.intValue]} хвърли ${numbers[finalD1]} и ${numbers[finalD2]}. Сборът е ${sums[sum]}. Ред е на ${activePlayers[(currentIndex.intValue + 1) % activePlayers.size]}"
    }

    lastRollMessage.value = if (diceCount == 1) "Зарче: $finalD1" else "Сбор: ${finalD1 + finalD2}"

    onSpeak(result)

    // With one die, only a six repeats the turn; with two dice, only a double does. For example, 3
    // and 3 keeps the turn, while 3 and 4 passes it.
    val canPlayAgain = (diceCount != 1 || finalD1 == 6) && (diceCount != 2 || finalD1 == finalD2)
    if (!canPlayAgain) {
        // Give the announcement time before passing the turn
        delay(1700)
        // The index wraps to the start: with 3 players, index 2 becomes 0.
        currentIndex.intValue = (currentIndex.intValue + 1) % activePlayers.size
    }

    isRolling.value = false
}
