/*
 * Binds past hikes to RecyclerView rows. MyHolder looks up each row's views once, and
 * onBindViewHolder fills them from the entry at that position, formatting the timestamp through
 * getDate and loading driver and vehicle pictures with Picasso. historyList is read directly by
 * position and size, so whoever changes it must notify the adapter. Tapping a row's full-info area
 * passes that row's entry to the listener.
 */
package com.meldalin.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.meldalin.R
import com.meldalin.pojo.HikeHistoryPojo
import com.meldalin.webservices.ApiClass
import com.squareup.picasso.Picasso

import de.hdodenhof.circleimageview.CircleImageView

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.TimeZone

class YourHikeAdapter(var historyList: ArrayList<HikeHistoryPojo.Data.Datum>, var listener: setOnItemClickListener): RecyclerView.Adapter<YourHikeAdapter.MyHolder>() {

    /**
     * Caches the view lookups so findViewById runs once per inflated row, not on every bind.
     */
    class MyHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var ri_date: TextView = itemView.findViewById(R.id.ri_date)
        var ri_id: TextView = itemView.findViewById(R.id.ri_id)
        var ri_pic_address: TextView = itemView.findViewById(R.id.ri_pic_address)
        var ri_des_address: TextView = itemView.findViewById(R.id.ri_des_address)
        var ri_amount: TextView = itemView.findViewById(R.id.ri_amount)
        var ri_pay_type: CircleImageView = itemView.findViewById(R.id.ri_pay_type)
        var ri_pic_userImage: CircleImageView = itemView.findViewById(R.id.ri_pic_userImage)
        var ri_car_pic: ImageView = itemView.findViewById(R.id.ri_car_pic)
        var show_full_info: LinearLayout = itemView.findViewById(R.id.show_full_info)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_ride_history_view, parent, false)
        return MyHolder(view)
    }

    override fun onBindViewHolder(holder: MyHolder, position: Int) {
        val currentItem = historyList[position]

        holder.ri_date.text = getDate(currentItem.createdAt)
        holder.ri_id.text = "Hike id: RON"+currentItem.id
        holder.ri_pic_address.text = currentItem.picAddress
        holder.ri_des_address.text = currentItem.desAddress
        try {
            // An empty charge string is shown as N$0. If reading the charges throws, the amount
            // text keeps whatever it already had.
            holder.ri_amount.text = "N\$"+if (currentItem.paymentinfo.totalCharges == "") "0" else currentItem.paymentinfo.totalCharges
        } catch (e:Exception){

        }

        // Rows are recycled, so the icon is cleared first. Only freeOrNot equal to 1 sets the
        // company-pay icon, while null or any other value leaves it empty.
        holder.ri_pay_type.setImageDrawable(null)
        if (currentItem.freeOrNot != null){
            if (currentItem.freeOrNot == 1){
                holder.ri_pay_type.setImageResource(R.drawable.pay_by_company)
            }
        }


        val profile_caller_url = ApiClass.imageBaseUrl+currentItem.driverinfo.profilePic
        Picasso.get().load(profile_caller_url).placeholder(R.drawable.user_place_holder).error(R.drawable.user_place_holder).into(holder.ri_pic_userImage)


        val vec_caller_url = ApiClass.VehicalImageBaseUrl+currentItem.driverinfo.vehiclePic
        Picasso.get().load(vec_caller_url).placeholder(R.drawable.ic_car).error(R.drawable.ic_car).into(holder.ri_car_pic)

        // The lambda captures the entry bound now, and rebinding the holder replaces it with the
        // new row's entry.
        holder.show_full_info.setOnClickListener {
            listener.onItemClick(currentItem)
        }

    }

    override fun getItemCount(): Int {
        return historyList.size
    }


    // Parses a UTC timestamp and formats it in the device's time zone
    private fun getDate(date:String):String{
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        sdf.timeZone = TimeZone.getTimeZone("UTC")

        // parse throws ParseException when the text does not match the pattern, and nothing here
        // catches it.
        val d: Date = sdf.parse(date)

        return SimpleDateFormat("E,MMM,dd,yyyy hh:mm a").format(d)
    }



    interface setOnItemClickListener{

        fun onItemClick(data: HikeHistoryPojo.Data.Datum)
    }

}
