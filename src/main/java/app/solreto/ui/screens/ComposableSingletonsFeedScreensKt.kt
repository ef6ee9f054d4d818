/*
 * Keeps the feed screens' fixed composable lambdas: loading skeletons and a divider as lazy-list
 * items, plus empty and offline illustrations. Each lives once in this object, so every caller
 * reuses one lambda instance.
 */
@file:Suppress("ktlint:standard:class-naming", "ktlint:standard:function-naming")

package app.solreto.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import app.solreto.R
import app.solreto.ui.components.LeadStorySkeleton
import app.solreto.ui.components.StoryRowSkeleton
import app.solreto.ui.components.Vignette
import app.velsatec.design.components.HtDivider
import app.velsatec.design.theme.VelsaTec
import app.velsatec.design.tokens.HtSpace

object ComposableSingletonsFeedScreensKt {
    /**
     * Ignores the index, so every placeholder row is identical.
     */
    val storyRowSkeletonItem: @Composable (LazyItemScope.(Int) -> Unit) = { index: Int ->
        StoryRowSkeleton()
    }

    val leadStorySkeletonItem: @Composable (LazyItemScope.() -> Unit) = {
        LeadStorySkeleton()
    }

    /**
     * Top padding of HtSpace.sm separates the divider from the item above.
     */
    val dividerItem: @Composable (LazyItemScope.() -> Unit) = {
        HtDivider(
            modifier =
                Modifier
                    .padding(top = HtSpace.sm),
            color = VelsaTec.colors.border,
        )
    }

    /**
     * No list receiver, so it fits any plain composable slot.
     */
    val emptyVignette: @Composable (() -> Unit) = {
        Vignette(R.drawable.illus_empty)
    }

    val offlineVignette: @Composable (() -> Unit) = {
        Vignette(R.drawable.illus_offline)
    }
}
