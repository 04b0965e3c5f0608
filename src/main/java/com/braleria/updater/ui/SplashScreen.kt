/*
 * Plays a one-off intro animation, then hands control back through onFinished. A single
 * LaunchedEffect coroutine drives a fixed timeline of Animatable values, mixing awaited steps with
 * launched parallel ones, while an infinite transition supplies a constant spin and a breathing
 * scale. A full-screen Canvas paints a glow, shockwave rings and a rotating arc around the logo,
 * and the Column above it shows the two logo halves, the wordmark and the underline. The Canvas
 * finds the logo centre from the Column's measured height, so both must keep the same 40 dp lift
 * and the logo-first order.
 */
package com.braleria.updater.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.EaseOutCubic
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.braleria.updater.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * onFinished runs once, at the end of the timeline and only after the whole screen has faded to
 * zero alpha; removing this screen is left to the caller.
 */
@Composable
fun SplashScreen(onFinished: () -> Unit) {
    val density = LocalDensity.current
    val logoSize = 150.dp
    val splitPx = with(density) { 240.dp.toPx() } // how far apart the logo halves start

    // Two logo halves entering from left/right, merging into the logo
    val leftX = remember { Animatable(-1f) }
    // leftX and rightX are fractions of splitPx: at -1 the left half sits 240 dp to the left, at 1
    // the right half sits 240 dp to the right, and at 0 both are in place.
    val rightX = remember { Animatable(1f) }
    // flare scales the backlight alpha, ring1 and ring2 run from 0 to 1 as expansion progress,
    // ringGlow fades the spinning arc, and logoPulse scales the logo box.
    val flare = remember { Animatable(0f) }
    val ring1 = remember { Animatable(0f) }
    val ring2 = remember { Animatable(0f) }
    val ringGlow = remember { Animatable(1f) }
    val logoPulse = remember { Animatable(1f) }
    // wordOffsetY is a fraction of a 28 dp drop below the wordmark's resting place, and
    // overallAlpha fades the whole screen.
    val wordOffsetY = remember { Animatable(1f) }
    val wordAlpha = remember { Animatable(0f) }
    val underline = remember { Animatable(0f) }
    val overallAlpha = remember { Animatable(1f) }
    // Measured height of the logo-and-wordmark Column, whose top holds the logo
    var columnHeight by remember { mutableIntStateOf(0) }

    // Continuous conic ring rotation + breathing glow
    val spin = rememberInfiniteTransition(label = "ring")
    // One full turn every 1600 ms at constant speed, restarting at 0, which rotates the conic arc.
    val spinAngle by spin.animateFloat(
        0f, 360f,
        infiniteRepeatable(tween(1600, easing = LinearEasing), RepeatMode.Restart),
        label = "ringAngle"
    )
    // Swings from 0.85 to 1.15 and back, 1200 ms each way, and scales the backlight radius.
    val breathe by spin.animateFloat(
        0.85f, 1.15f,
        infiniteRepeatable(tween(1200), RepeatMode.Reverse),
        label = "breathe"
    )

    LaunchedEffect(Unit) {
        delay(120) // opening pause before motion begins
        // Logo halves slide in, then rebound merge into the mark
        launch { leftX.animateTo(0f, spring(0.6f, 200f)) }
        // Only rightX is awaited, and leftX runs beside it with the same spring from the mirrored
        // start. Because the damping is below 1, the halves pass 0 before settling.
        rightX.animateTo(0f, spring(0.6f, 200f))  // overshoot gives the "rebound"
        // logo overshoot-snap right as they meet
        launch { logoPulse.animateTo(1.1f, tween(120)); logoPulse.animateTo(1f, spring(0.45f)) }
        // flare peaks within 150 ms, then settles at 0.3 rather than 0, so the backlight stays
        // brighter than its base after the merge.
        launch { flare.animateTo(1f, tween(150)); flare.animateTo(0.3f, tween(650)) }
        // two staggered shockwave rings
        launch { ring1.animateTo(1f, tween(750, easing = EaseOutCubic)) }
        // This delay staggers the second ring by 140 ms, while ring1, the pulse and the flare keep
        // running in their own launched coroutines.
        delay(140)
        launch { ring2.animateTo(1f, tween(750, easing = EaseOutCubic)) }

        delay(260)
        // wordmark rises + underline sweeps
        launch { wordAlpha.animateTo(1f, tween(450)) }
        // Awaiting this spring (damping 0.65) lets the wordmark rise slightly past its spot before
        // settling, while wordAlpha fades in alongside it over 450 ms.
        wordOffsetY.animateTo(0f, spring(0.65f, 400f))
        // The arc fade starts only once the wordmark has settled, and it runs during the awaited
        // 650 ms underline sweep.
        launch { ringGlow.animateTo(0f, tween(500)) }
        underline.animateTo(1f, tween(650, easing = LinearEasing))

        // The finished frame holds for 350 ms before the 380 ms fade. If the effect leaves
        // composition first, the coroutine is cancelled and onFinished is never called.
        delay(350)
        overallAlpha.animateTo(0f, tween(380))
        onFinished()
    }

    // alpha on the root applies overallAlpha to everything inside, gradient background included.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .alpha(overallAlpha.value)
            .background(
                Brush.verticalGradient(
                    listOf(
                        EdioColors.navyDeep,
                        EdioColors.navy,
                        EdioColors.navyDeep
                    )
                )
            ),
        contentAlignment = Alignment.Center
    ) {
        // Declared before the Column, so it draws behind the logo and wordmark.
        Canvas(modifier = Modifier.fillMaxSize()) {
            // The Column is centred, lifted by its 40 dp offset, and starts with the logo, so the
            // logo's centre lies half the Column's height less half the logo above that point.
            val c = Offset(center.x, center.y - 40.dp.toPx() - (columnHeight - logoSize.toPx()) / 2f)
            // For example, a 500 px Column, a 300 px logo and an 80 px lift put c 180 px above the
            // screen centre. Until the first measurement columnHeight is 0, so c then sits half a
            // logo below the lifted centre.
            val logoRadius = logoSize.toPx() / 2f
            val cloudSpread = logoRadius * 2.4f // how wide the glow diffuses

            // Soft backlight originating at the bridged mark
            val glow = 0.08f + 0.3f * flare.value
            // The glow alpha goes from 0.08 at rest to 0.38 at the flare peak and 0.17 once flare
            // settles at 0.3. Its radius breathes between 2.04 and 2.76 logo radii.
            drawCircle(
                brush = Brush.radialGradient(
                    listOf(EdioColors.cyan.copy(alpha = glow), EdioColors.cyan.copy(alpha = 0f)),
                    center = c, radius = cloudSpread * breathe
                ),
                radius = cloudSpread * breathe, center = c
            )

            // Shockwave rings
            for ((progress, maxR) in listOf(ring1.value to 3.2f, ring2.value to 2.6f)) {
                // A ring is drawn only while progress is strictly between 0 and 1, so none shows
                // before it starts or after it ends. For ring1 at 0.5, the radius is 2.1 logo
                // radii, the alpha is 0.275 and the stroke is 70 percent of 3 dp.
                if (progress > 0f && progress < 1f) {
                    drawCircle(
                        color = EdioColors.cyan.copy(alpha = (1f - progress) * 0.55f),
                        radius = logoRadius * (1f + (maxR - 1f) * progress),
                        center = c,
                        style = Stroke(width = 3.dp.toPx() * (1f - progress * 0.6f))
                    )
                }
            }

            // Spinning conic arc that fades out once the wordmark has landed
            if (ringGlow.value > 0f) {
                // The arc sits at 1.45 logo radii, just outside the logo box.
                val r = logoRadius * 1.45f
                val sweepAlpha = ringGlow.value
                rotate(spinAngle, c) {
                    // A full 360° arc is stroked with a sweep gradient that is visible only over
                    // its first half and brightest a quarter turn in, so the rotation moves one
                    // bright band around the logo.
                    drawArc(
                        brush = Brush.sweepGradient(
                            0f to EdioColors.cyan.copy(alpha = 0f),
                            0.25f to EdioColors.cyan.copy(alpha = 0.9f * sweepAlpha),
                            0.5f to EdioColors.cyan.copy(alpha = 0f),
                            1f to EdioColors.cyan.copy(alpha = 0f),
                            center = c
                        ),
                        startAngle = 0f, sweepAngle = 360f, useCenter = false,
                        topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
                        style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round)
                    )
                }
            }
        }

        // onSizeChanged writes columnHeight, and the Canvas reads it for its centre, so a size
        // change redraws the effects around the new logo position.
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            modifier = Modifier.offset(y = (-40).dp).onSizeChanged { columnHeight = it.height }
        ) {
            // scale comes before clipToBounds, so the clip follows the pulsing box. The clip hides
            // each half while it is shifted outside the box, so the halves appear to slide in from
            // the box edges, and any overshoot past the box is hidden.
            Box(
                modifier = Modifier
                    .size(logoSize)
                    .scale(logoPulse.value)
                    .clipToBounds(),
                contentAlignment = Alignment.TopStart
            ) {
                // One painter is drawn by two stacked Images, each keeping only one half.
                val logo = painterResource(R.drawable.edio_logo)
                // Left half of the logo, shifted by leftX
                Image(
                    painter = logo,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .drawWithContent {
                            // clipRect sits inside translate, so the clip window moves with the
                            // content and the left half travels whole.
                            translate(left = leftX.value * splitPx) {
                                clipRect(0f, 0f, size.width / 2f, size.height) {
                                    this@drawWithContent.drawContent()
                                }
                            }
                        },
                    contentScale = ContentScale.Fit
                )
                // Right half of the logo, shifted by rightX
                Image(
                    painter = logo,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .drawWithContent {
                            translate(left = rightX.value * splitPx) {
                                // The right half is clipped from the midline to the right edge,
                                // mirroring the left Image.
                                clipRect(size.width / 2f, 0f, size.width, size.height) {
                                    this@drawWithContent.drawContent()
                                }
                            }
                        },
                    contentScale = ContentScale.Fit
                )
            }

            Spacer(Modifier.height(34.dp))

            // Wordmark
            val rise = (with(density) { 28.dp.toPx() } * wordOffsetY.value).roundToInt()
            val masterWordmark = painterResource(R.drawable.smartclone_master)
            // rise is applied at placement, e.g. at density 2 the wordmark starts 56 px low and
            // reaches 0 when wordOffsetY does.
            Image(
                painter = masterWordmark,
                contentDescription = "SmartClone",
                modifier = Modifier
                    .offset { IntOffset(0, rise) }
                    .alpha(wordAlpha.value)
                    .width(280.dp)
            )

            Spacer(Modifier.height(26.dp))

            // Sweeping underline
            Canvas(modifier = Modifier.width(logoSize).height(3.dp)) {
                // The track is drawn full width in the surface colour first, so the cyan fill
                // paints over it.
                drawRoundRect(
                    color = EdioColors.surface,
                    cornerRadius = CornerRadius(4f)
                )
                // The fill width follows underline, e.g. at 0.5 it covers 75 of the 150 dp. The
                // corner radius is 4 px, not dp.
                drawRoundRect(
                    color = EdioColors.cyan,
                    size = Size(size.width * underline.value, size.height),
                    cornerRadius = CornerRadius(4f)
                )
            }
        }

        // This line's alpha is tied to wordAlpha, so it appears with the wordmark and also fades
        // with the root alpha.
        Text(
            "Example Devices Company",
            color = EdioColors.textMuted.copy(alpha = 0.55f),
            fontSize = 11.sp,
            letterSpacing = 1.5.sp,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 28.dp)
                .alpha(wordAlpha.value)
        )
    }
}
