/*
 * Renders an editable, ordered list of reply strings backed by a caller-owned SnapshotStateList.
 * Each row gets callbacks that change that shared list by position: edit, delete, or swap with a
 * neighbour. A trailing button appends a blank entry. Because the list is snapshot state, every
 * change recomposes this block and re-renders the rows from the list's current contents.
 */
package com.zalbero.features.flows

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zalbero.ui.theme.AamaBluePrimary

@Composable
fun ColumnScope.ReplyStepsContent(replySteps: SnapshotStateList<String>) {
    Column(modifier = Modifier.padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Reply, null, tint = AamaBluePrimary)
            Spacer(Modifier.width(8.dp))
            Text("Reply Steps", fontSize = 16.sp, fontWeight = FontWeight.Bold)
        }
        Text("After dialing, the network shows menus. Add each reply here in order.",
            color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
        Spacer(Modifier.height(4.dp))
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.secondaryContainer
        ) {
            // The braces are plain text, not Kotlin templates, because templates start with $, so
            // the placeholder names appear verbatim on screen.
            Text(
                "💡 Tip: Use real values from your past entries — e.g. if a past step had a name like \"a4545454\", use that exact value here (not {account_name}). Use {account_name}, {amount}, {pin} only as generic placeholders.",
                modifier = Modifier.padding(10.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSecondaryContainer
            )
        }
        Spacer(Modifier.height(12.dp))

        // Callbacks are keyed only on position, not on the step's content. Each lambda reads the
        // list when it is called, so after a reorder it acts on whatever value now sits at that
        // index.
        replySteps.forEachIndexed { index, step ->
            // Callbacks remembered per position
            val onStepChange = remember(index) {
                { newStep: String -> replySteps[index] = newStep }
            }
            // removeAt returns the removed String, so the explicit type argument makes this a ()
            // -> Unit. Later items then shift down one index.
            val onDelete = remember<() -> Unit>(index) {
                { replySteps.removeAt(index) }
            }
            val onMoveUp = remember(index) {
                {
                    // The first row has no predecessor. For example, index 2 in [a,b,c] swaps with
                    // index 1, giving [a,c,b].
                    if (index > 0) {
                        val tmp = replySteps[index - 1]
                        replySteps[index - 1] = replySteps[index]
                        replySteps[index] = tmp
                    }
                }
            }
            val onMoveDown = remember(index) {
                {
                    // lastIndex is read at click time, so the guard tracks the current size. For
                    // example, index 0 in [a,b,c] gives [b,a,c].
                    if (index < replySteps.lastIndex) {
                        val tmp = replySteps[index + 1]
                        replySteps[index + 1] = replySteps[index]
                        replySteps[index] = tmp
                    }
                }
            }

            // isFirst and isLast are recomputed on every recomposition from the list's current
            // size.
            ReplyStepCard(
                index = index,
                value = step,
                onValueChange = onStepChange,
                onDelete = onDelete,
                onMoveUp = onMoveUp,
                onMoveDown = onMoveDown,
                isFirst = index == 0,
                isLast = index == replySteps.lastIndex
            )
            Spacer(Modifier.height(8.dp))
        }

        // Created once with no keys, since it only appends. add returns Boolean, so the type
        // argument is needed to keep the lambda's result Unit.
        val onAddStep = remember<() -> Unit> { { replySteps.add("") } }
        OutlinedButton(
            onClick = onAddStep,
            modifier = Modifier.fillMaxWidth()
        ) {
            Icon(Icons.Default.Add, null)
            Spacer(Modifier.width(4.dp))
            Text("Add Reply Step")
        }
    }
}
