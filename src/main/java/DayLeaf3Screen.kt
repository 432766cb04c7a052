import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * RowScope receivers let these fill row content slots; theme values are read at composition, so
 * colours follow the enclosing MaterialTheme.
 */
internal val dayLeaf3DownKey: @Composable RowScope.() -> Unit = { Text("↓", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3LeftKey: @Composable RowScope.() -> Unit = { Text("<", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3RightKey: @Composable RowScope.() -> Unit = { Text(">", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
internal val dayLeaf3RightWordKey: @Composable RowScope.() -> Unit = { Text(">>", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleSmall) }
/**
 * Only the commit key uses the error colour, setting it apart from the other keys, which share
 * primary colour and titleSmall style.
 */
internal val dayLeaf3CommitKey: @Composable RowScope.() -> Unit = { Text("✓", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.titleSmall) }
