/*
 * Shows the ID card data recognized from the photos so the user can confirm it before going on. It
 * reads an IdCard passed under KEY and fills the text views. The user can then forward the same
 * IdCard to face detection or go back to photo capture, and both paths close this screen.
 */
package com.tornevel.rescue.module.me.certification

import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.tornevel.rescue.R
import com.tornevel.rescue.base.BaseActivity
import com.tornevel.rescue.module.me.certification.dto.IdCard
import org.jetbrains.anko.startActivity
import org.threeten.bp.format.DateTimeFormatter

class IdCardInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_id_card_info)
        initView()
    }

    private fun initView() {
        // The screen depends on this extra; if it is missing or is not an IdCard, the non-null
        // cast throws and the activity cannot start.
        val idCard: IdCard = intent.getSerializableExtra(KEY) as IdCard

        findViewById<TextView>(R.id.nameTv).text = idCard.name
        findViewById<TextView>(R.id.idNumberTv).text = idCard.idNumber
        findViewById<TextView>(R.id.authorityTv).text = idCard.authority
        val formatter = DateTimeFormatter.ofPattern("yyyy.MM.dd")
        // A start of 2015-03-01 and an end of 2035-03-01 are shown as "2015.03.01-2035.03.01".
        findViewById<TextView>(R.id.dateRangeTv).text =
            formatter.format(idCard.startDate) + "-" + formatter.format(idCard.endDate)

        findViewById<ImageView>(R.id.backIv).setOnClickListener { finish() }
        findViewById<Button>(R.id.nextBtn).setOnClickListener { next(idCard) }
        findViewById<Button>(R.id.rePhotoBtn).setOnClickListener { rePhoto() }
    }

    private fun next(idCard: IdCard) {
        // The card is passed on under the same KEY it arrived with. Finishing afterwards keeps
        // back navigation from returning to this screen.
        startActivity<DetectionFaceActivity>(KEY to idCard)
        finish()
    }

    private fun rePhoto() {
        // Capture starts over with no extras, so nothing from this card is carried across.
        startActivity<TakePhotosActivity>()
        finish()
    }

    companion object {
        /**
         * This key is used both to read the incoming extra and by TakePhotosActivity when it
         * starts this screen.
         */
        const val KEY = "idCard"
    }
}
