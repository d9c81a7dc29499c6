/*
 * Draws a fixed 1000×540 card with a device's model, ID and push ID onto an in-memory bitmap,
 * writes it as a PNG into the app cache, and returns that file. Layout uses hard-coded pixel
 * coordinates. drawField places each label-and-value pair, with divider lines between the pairs.
 * Every call writes to the same file name, so a caller that keeps the file must copy it before the
 * next call.
 */
package com.zalbero.core.system

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream

object DeviceCardBitmapGenerator {

    /**
     * Thrown when the cache file cannot be opened for writing, for example if its folder could not
     * be created.
     */
    @Throws(FileNotFoundException::class)
    fun generate(
        context: Context,
        deviceModel: String,
        deviceId: String,
        pushId: String
    ): File {
        val W = 1000
        val H = 540
        // The bitmap is recycled once saved, so nothing may use it after the compress step.
        val bmp = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)

        // Background
        val bg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#0F172A") }
        c.drawRoundRect(0f, 0f, W.toFloat(), H.toFloat(), 36f, 36f, bg)

        // Top accent stripe
        val stripe = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            shader = LinearGradient(
                0f, 0f, W.toFloat(), 0f,
                Color.parseColor("#1A6FD4"), Color.parseColor("#1565C0"),
                Shader.TileMode.CLAMP
            )
        }
        c.drawRoundRect(0f, 0f, W.toFloat(), 10f, 5f, 5f, stripe)

        // Logo background
        val logoBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E3A8A") }
        c.drawRoundRect(44f, 40f, 108f, 104f, 20f, 20f, logoBg)

        // Logo (credit card emoji)
        val emoji = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 42f }
        c.drawText("💳", 54f, 94f, emoji)

        // Header title
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 40f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        c.drawText("Demopay USSD", 128f, 76f, title)

        val sub = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#94A3B8"); textSize = 24f
        }
        c.drawText("Device Identity Card", 128f, 108f, sub)

        // Pending badge
        val badgeBg = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#1E3A8A") }
        c.drawRoundRect(844f, 46f, 966f, 90f, 14f, 14f, badgeBg)
        val badgeTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#93C5FD"); textSize = 22f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        c.drawText("PENDING", 858f, 76f, badgeTxt)

        // Divider
        val div = Paint().apply { color = Color.parseColor("#1E293B"); strokeWidth = 2f; style = Paint.Style.STROKE }
        // Each field's value baseline sits 42 px below its label (170→212, 290→332, 410→452),
        // leaving room before the dividers at 250, 370 and 480.
        c.drawLine(44f, 130f, W - 44f, 130f, div)

        // Device Model
        drawField(c, "Device", deviceModel, 44f, 170f)
        c.drawLine(44f, 250f, W - 44f, 250f, div)

        // Device ID in monospace
        drawField(c, "Device ID", deviceId, 44f, 290f, monospace = true)
        c.drawLine(44f, 370f, W - 44f, 370f, div)

        // Push ID (truncated for display only)
        val pushPreview = if (pushId.length > 44) "${pushId.take(22)}…${pushId.takeLast(14)}" else pushId
        drawField(c, "Push ID", pushPreview, 44f, 410f, monospace = true)
        c.drawLine(44f, 480f, W - 44f, 480f, div)

        // Footer
        val footer = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#475569"); textSize = 22f }
        c.drawText("demopay.example  •  Secure & Encrypted Device Connection", 44f, 516f, footer)

        // Semi-transparent watermark pill
        val pill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            val accent = Color.parseColor("#1A6FD4")
            // Alpha 60 of 255 over the accent's RGB makes the pill translucent over the card
            // background.
            color = Color.argb(60, Color.red(accent), Color.green(accent), Color.blue(accent))
        }
        c.drawRoundRect(830f, 490f, 970f, 528f, 14f, 14f, pill)
        val pillTxt = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.parseColor("#93C5FD"); textSize = 18f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        c.drawText("DEMOPAY", 848f, 514f, pillTxt)

        // mkdirs does nothing when the folder exists; if it cannot be created, opening the stream
        // throws instead.
        val dir = File(context.cacheDir, "aamapay_images").also { it.mkdirs() }
        val file = File(dir, "device_card.png")
        // PNG is lossless, so the quality of 100 has no effect; use closes the stream even if
        // compress throws.
        FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        bmp.recycle()
        return file
    }

    /**
     * Monospace applies only to the value, so ID characters line up while the label keeps the
     * default face.
     */
    private fun drawField(c: Canvas, label: String, value: String, x: Float, y: Float, monospace: Boolean = false) {
        val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#64748B"); textSize = 22f }
        val vp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE; textSize = 30f
            typeface = if (monospace) Typeface.MONOSPACE else Typeface.DEFAULT
        }
        c.drawText(label, x, y, lp)
        c.drawText(value, x, y + 42f, vp)
    }
}
