/*
 * Runs a Bulgarian-language dice turn tracker: the activity owns a text-to-speech engine and hands
 * AppNavigation a callback that queues spoken text. AppNavigation keeps the saved player list,
 * finish order and dice count, and shows SetupScreen until a game starts and GameScreen after
 * that. GameScreen reads the current player and die faces from saved state objects and passes
 * those objects to rollAction inside a coroutine. As players are marked done it moves them into
 * the finish list. When one player is left, that player is appended last and the ranking is
 * announced; restart returns to setup, which refills both lists.
 */
package com.example.zarche

import android.content.res.Configuration
import android.os.Bundle
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.zarche.ui.theme.ЗарчеTheme
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Holds the speech engine for the activity's lifetime. onCreate creates it before setContent, so
 * it exists before any composable can call speak, and onDestroy releases it.
 */
class MainActivity : ComponentActivity() {
    private lateinit var tts: TextToSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is set only when the engine reports successful initialization; on any other
        // status no language is chosen here.
        tts = TextToSpeech(this) { status -> if (status == TextToSpeech.SUCCESS) tts.language = Locale("bg") }
        // QUEUE_ADD places each utterance after those already queued, so the start message and
        // later announcements are spoken in order instead of the newer one cutting off the older.
        setContent { ЗарчеTheme { AppNavigation { text -> tts.speak(text, TextToSpeech.QUEUE_ADD, null, null) } } }
    }

    /**
     * Releases the engine created in onCreate; this relies on onCreate having run, since reading
     * an unassigned lateinit field throws.
     */
    override fun onDestroy() {
        tts.shutdown()
        super.onDestroy()
    }
}

/**
 * Keeps a snapshot state list across configuration changes and process recreation. save copies it
 * into a plain List and restore rebuilds a state list from it, so elements must be storable in a
 * Bundle, such as String. initialList runs only when no saved value exists.
 */
@Composable
fun <T> rememberSaveableMutableStateListOf(initialList: () -> List<T>): SnapshotStateList<T> {
    return rememberSaveable(
        saver = listSaver(
            save = { it.toList() },
            restore = { it.toMutableStateList() }
        )
    ) {
        initialList().toMutableStateList()
    }
}

@Composable
fun AppNavigation(onSpeak: (String) -> Unit) {
    var gameStarted by rememberSaveable { mutableStateOf(false) }
    var diceCount by rememberSaveable { mutableIntStateOf(1) }

    // Both lists start empty and are filled only by the setup callback; because they are saved,
    // they survive rotation while GameScreen changes them in place.
    val players = rememberSaveableMutableStateListOf<String> { mutableStateListOf() }
    val finished = rememberSaveableMutableStateListOf<String> { mutableStateListOf() }

    // gameStarted alone picks the screen, so setting it false in onRestart shows setup again while
    // the old players and winners stay in the lists until the next start clears them.
    if (!gameStarted) {
        SetupScreen { enteredPlayers, count ->
            players.clear(); players.addAll(enteredPlayers)
            // finished must be cleared here, otherwise the previous game's finishers would head
            // the new ranking.
            finished.clear(); diceCount = count; gameStarted = true
            val modeInfo = if (count == 1) "с едно зарче" else "с две зарчета"
            // enteredPlayers[0] exists because setup always passes at least two names, the
            // slider's minimum.
            onSpeak("Започваме игра $modeInfo. Първи на ред е ${enteredPlayers[0]}. Успех на всички!")
        }
    } else {
        GameScreen(players, finished, diceCount, { gameStarted = false }, onSpeak)
    }
}

/**
 * Collects the dice mode, a player count and names, then hands the first playerCount names and the
 * dice count to onStartGame; nothing is validated, so blank names pass through.
 */
@Composable
fun SetupScreen(onStartGame: (List<String>, Int) -> Unit) {
    var playerCount by rememberSaveable { mutableIntStateOf(2) }
    var diceCount by rememberSaveable { mutableIntStateOf(1) }
    // Four names are always stored, matching the slider's maximum, so names[i] stays in range for
    // every count from 2 to 4. Lowering the count hides later names without erasing them, and
    // raising it shows them again.
    val names = rememberSaveableMutableStateListOf { listOf("Иво", "Мила", "Боян", "Дара") }

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("Настройки", fontSize = 36.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFF1976D2))
        Spacer(Modifier.height(20.dp))
        Card(modifier = Modifier.fillMaxWidth().padding(8.dp)) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Избор на зарчета", fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
                    Text("1 зарче")
                    // The switch stores only 1 or 2: checked means two dice.
                    Switch(checked = diceCount == 2, onCheckedChange = { diceCount = if (it) 2 else 1 }, modifier = Modifier.padding(horizontal = 12.dp))
                    Text("2 зарчета")
                }
            }
        }
        Text("Брой играчи: $playerCount", modifier = Modifier.padding(top = 16.dp))
        // With range 2 to 4 and steps = 1 there is one stop between the ends, so the slider snaps
        // to 2, 3 or 4 and toInt yields an exact whole number.
        Slider(value = playerCount.toFloat(), onValueChange = { playerCount = it.toInt() }, valueRange = 2f..4f, steps = 1)
        for (i in 0 until playerCount) {
            OutlinedTextField(value = names[i], onValueChange = { names[i] = it }, label = { Text("Име на играч ${i + 1}") }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
        }
        // take(playerCount) drops the hidden names; for example, a count of 3 sends the first
        // three of the four stored names.
        Button(onClick = { onStartGame(names.take(playerCount), diceCount) }, modifier = Modifier.fillMaxWidth().padding(top = 24.dp).height(60.dp)) {
            Text("ЗАПОЧНИ ИГРАТА", fontSize = 18.sp)
        }
    }
}

/**
 * Runs one game: the current player's name, the dice, a finish button, undo and restart, or the
 * ranking once the game is over. activePlayers and winners belong to AppNavigation and are changed
 * here in place, so those changes are kept by its saver across rotation.
 */
@Composable
fun GameScreen(activePlayers: SnapshotStateList<String>, winners: SnapshotStateList<String>, diceCount: Int, onRestart: () -> Unit, onSpeak: (String) -> Unit) {
    // rollAction sets these state objects; the screen reads them through the delegates below.
    val currentIndexState = rememberSaveable { mutableIntStateOf(0) }
    var currentIndex by currentIndexState
    // previousIndex records who rolled last, for undo; it is set just before each roll starts.
    var previousIndex by rememberSaveable { mutableIntStateOf(0) }
    val d1ResultState = rememberSaveable { mutableIntStateOf(1) }
    val d1Result by d1ResultState
    val d2ResultState = rememberSaveable { mutableIntStateOf(1) }
    val d2Result by d2ResultState
    // Not saved: turning the phone cancels a running roll, and the dice must take taps again.
    val isRollingState = remember { mutableStateOf(false) }
    val isRolling by isRollingState
    val lastRollMessageState = rememberSaveable { mutableStateOf(if (diceCount == 1) "Кликни зарчето!" else "Кликни зарчетата!") }
    val lastRollMessage by lastRollMessageState

    val coroutineScope = rememberCoroutineScope()
    val configuration = LocalConfiguration.current
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    // The game is over when no one is left, or when one player is left after someone has finished.
    // For example, with three players and two marked finished there is one active player and two
    // winners, so the game ends and the last player is ranked third.
    val isGameOver = activePlayers.isEmpty() || (activePlayers.size == 1 && winners.isNotEmpty())

    // The guard matches the dice images' own disabled state, so a tap that reaches this lambda
    // during a roll starts nothing.
    val rollDice = {
        if (!isRolling) {
            // The index is captured before the coroutine starts, because rollAction receives
            // currentIndexState and can change it.
            previousIndex = currentIndex
            coroutineScope.launch {
                rollAction(diceCount, activePlayers, onSpeak, isRollingState, lastRollMessageState, d1ResultState, d2ResultState, currentIndexState)
            }
        }
    }

    // The name is read and stored before removeAt, because removal shifts the list. The next
    // player slides into currentIndex, so the turn passes without an increment. If the last slot
    // finished, the turn wraps to 0, e.g. index 2 of 3 goes to index 0 of 2. previousIndex shifts
    // with its player, so undo still finds the roller; if the roller finished, it follows the turn.
    val markWinner = {
        onSpeak("Браво на ${activePlayers[currentIndex]}! Ти завърши успешно!")
        winners.add(activePlayers[currentIndex])
        activePlayers.removeAt(currentIndex)
        if (previousIndex > currentIndex) previousIndex--
        if (activePlayers.isNotEmpty() && currentIndex >= activePlayers.size) currentIndex = 0
        if (previousIndex >= activePlayers.size) previousIndex = currentIndex
    }

    // Only moves the turn back to the last roller. The die faces and message stay as they are, and
    // previousIndex is left unchanged, so a second undo in a row lands on the same player.
    val undoLastMove = {
        currentIndex = previousIndex
        onSpeak("Връщаме хода назад")
    }

    // Runs while one unranked player remains. The name is read during composition, then the effect
    // appends it and clears the list. The effect body has no suspension point, so it finishes
    // speaking before the recomposition that drops this branch, and it is not repeated.
    if (isGameOver && activePlayers.isNotEmpty()) {
        val lastPlayer = activePlayers[0]
        LaunchedEffect(Unit) {
            winners.add(lastPlayer); activePlayers.clear()
            // Spoken places stop at fourth: any index from 3 upward is read as fourth, which
            // covers the at most four players setup allows.
            val fullPodium = buildString { append("Играта свърши. Ето и крайното класиране. "); winners.forEachIndexed { i, name -> append("${when (i) { 0 -> "Първо място"; 1 -> "Второ място"; 2 -> "Трето място"; else -> "Четвърто място" }} за $name. ") }; append("Поздравления на всички!") }
            onSpeak(fullPodium)
        }
    }

    // The ranking screen never indexes activePlayers, so it still works after the effect has
    // cleared the list.
    if (isGameOver) {
        Column(modifier = Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🏆 КЛАСИРАНЕ", fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, color = Color(0xFFFFD700))
            // Spelled-out ranks cover four places; the else branch builds a generic label for any
            // further index.
            winners.forEachIndexed { index, playerName ->
                val rank = when (index) { 0 -> "1-во място"; 1 -> "2-ро място"; 2 -> "3-то място"; 3 -> "4-то място"; else -> "${index + 1}-во място" }
                Text(text = "$rank: $playerName", fontSize = 32.sp, fontWeight = FontWeight.Bold, modifier = Modifier.padding(8.dp))
            }
            Button(onClick = onRestart, modifier = Modifier.padding(top = 20.dp).height(70.dp).fillMaxWidth(0.7f)) { Text("ИГРАЙ ОТНАЧАЛО", fontSize = 18.sp) }
        }
    } else {
        // Both layouts show the same controls with the same state and callbacks; only size and
        // arrangement differ, so rotating does not change whose turn it is.
        if (isLandscape) {
            Row(modifier = Modifier.fillMaxSize().padding(16.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceEvenly) {
                // Зарчета
                Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                    DiceImage(getDiceResource(d1Result), isRolling, 140.dp, rollDice)
                    if (diceCount == 2) {
                        Spacer(Modifier.width(10.dp))
                        DiceImage(getDiceResource(d2Result), isRolling, 140.dp, rollDice)
                    }
                }
                // Информация
                Column(modifier = Modifier.width(260.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
                    Text(text = lastRollMessage, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                    // activePlayers is non-empty whenever this branch composes, and markWinner
                    // keeps currentIndex below its size, so this lookup stays in range.
                    Text(text = activePlayers[currentIndex], fontSize = 38.sp, fontWeight = FontWeight.ExtraBold, color = Color.Red, textAlign = TextAlign.Center)
                    // Finishing is disabled during a roll, so the list is not shortened while
                    // rollAction, which also receives activePlayers, is running.
                    Button(onClick = { markWinner() }, enabled = !isRolling, modifier = Modifier.fillMaxWidth().height(60.dp), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))) { Text("ФИНИШИРА", fontSize = 16.sp) }
                }
                // Бутони (Сторнирай, Рестарт)
                Column(horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(onClick = { undoLastMove() }, modifier = Modifier.width(120.dp)) { Text("СТОРНИРАЙ", fontSize = 13.sp) }
                    // onRestart takes GameScreen out of composition, so its remembered index, dice
                    // and message are dropped and the next game starts at player 0 with both dice
                    // showing 1.
                    Button(onClick = onRestart, colors = ButtonDefaults.buttonColors(containerColor = Color.Gray), modifier = Modifier.width(120.dp)) { Text("РЕСТАРТ", fontSize = 13.sp) }
                }
            }
        } else {
            Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(text = lastRollMessage, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                    DiceImage(getDiceResource(d1Result), isRolling, 160.dp, rollDice)
                    if (diceCount == 2) { Spacer(Modifier.width(15.dp)); DiceImage(getDiceResource(d2Result), isRolling, 160.dp, rollDice) }
                }
                Text("Сега е ред на:", fontSize = 20.sp)
                Text(text = activePlayers[currentIndex], fontSize = 44.sp, fontWeight = FontWeight.ExtraBold, color = Color.Red)
                Button(onClick = { markWinner() }, enabled = !isRolling, modifier = Modifier.padding(20.dp).height(70.dp).fillMaxWidth(0.8f), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50))) { Text("ФИНИШИРА", fontSize = 20.sp) }
                Row(horizontalArrangement = Arrangement.spacedBy(15.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = { undoLastMove() }) { Text("СТОРНИРАЙ", fontSize = 14.sp) }
                    Button(onClick = onRestart, colors = ButtonDefaults.buttonColors(containerColor = Color.Gray)) { Text("РЕСТАРТ", fontSize = 14.sp) }
                }
            }
        }
    }
}

/**
 * Values 1 to 5 map to their own faces, and every other value, 6 included, shows the six face, so
 * any number still yields a valid drawable.
 */
fun getDiceResource(value: Int) = when (value) { 1 -> R.drawable.dice_1; 2 -> R.drawable.dice_2; 3 -> R.drawable.dice_3; 4 -> R.drawable.dice_4; 5 -> R.drawable.dice_5; else -> R.drawable.dice_6 }

/**
 * Shows one die face that acts as the roll button. Clicks are turned off while isRolling is true,
 * and with a null content description the image has no label for screen readers.
 */
@Composable
fun DiceImage(resId: Int, isRolling: Boolean, size: Dp, onClick: () -> Unit) {
    Image(
        painter = painterResource(id = resId),
        contentDescription = null,
        modifier = Modifier.size(size).clickable(enabled = !isRolling) { onClick() }
    )
}
