/*
 * Renders the member account screen: signed-out users get the login form and membership links,
 * while signed-in users see their photo, details and settings. Photo load, upload, removal and
 * logout all go through task, which shares one busy flag and one notice string, so only one runs
 * at a time and its error text appears under the profile card. The decoded photo lives in
 * composition state; loadAvatar fills it when the email changes, and the picker and dialogs start
 * the other actions.
 */
package com.valvavio.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.net.toUri
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okio.Buffer

/**
 * Used at full strength for notices and links, and at low alpha (.12 border, .06 fill) for the
 * status chip.
 */
internal val AccountBlue=Color(0xFF245CFF)

@Composable fun LiveAccountScreen(){
    val context=LocalContext.current
    val scope=rememberCoroutineScope()
    val avatarState=remember{mutableStateOf<Bitmap?>(null)};var avatar by avatarState
    val busyState=remember{mutableStateOf(false)};var busy by busyState
    val noticeState=remember{mutableStateOf("")};var notice by noticeState
    // These flags only open the confirmation dialogs drawn at the end; the actions start from the
    // dialogs' confirm buttons.
    val confirmRemoveState=remember{mutableStateOf(false)};var confirmRemove by confirmRemoveState
    var confirmLogout by remember{mutableStateOf(false)}
    // DocumentTransition.finish() runs before the null check, so it also runs when the user
    // cancels and uri is null; only a chosen uri starts an upload through task.
    val picker=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->DocumentTransition.finish();uri?.let{task(scope,{busy},{busy=it},{notice},{notice=it}){uploadAvatar(context,it,{avatar},{avatar=it},{notice=it})}}}

    // This branch returns early, so nothing below, including the avatar LaunchedEffect, is
    // composed until MemberSession.authenticated is true.
    if(!MemberSession.authenticated){
        MemberLoginScreen()
        Spacer(Modifier.height(22.dp));HorizontalDivider();Spacer(Modifier.height(20.dp))
        Text("Membership",fontSize=23.sp,fontWeight=FontWeight.Medium);Text("A private membership. A more intentional digital life.",fontSize=14.sp)
        Spacer(Modifier.height(14.dp))
        Button(onClick={context.startActivity(Intent(Intent.ACTION_VIEW,"https://members.example/apply".toUri()))},modifier=Modifier.fillMaxWidth()){Text("Apply for membership")}
        TextButton(onClick={context.startActivity(Intent(Intent.ACTION_VIEW,"https://members.example/privacy".toUri()))}){Text("Privacy Policy")}
        return
    }

    val email=MemberSession.email
    // Keyed on email, so it runs on the first signed-in composition and again when the email
    // changes; avatar is cleared first so the previous member's photo is not shown meanwhile. task
    // returns at once while busy, so the load is skipped if another action is running then.
    LaunchedEffect(email){avatar=null;task(scope,{busy},{busy=it},{notice},{notice=it}){loadAvatarOnEntry(avatarState)}}

    SectionHeader("YOUR PRIVATE MEMBERSHIP","Your identity.","Your account. Your digital space.")
    OutlinedCard(modifier=Modifier.fillMaxWidth(),shape=RoundedCornerShape(20.dp),colors=CardDefaults.outlinedCardColors(containerColor=Color.White)){
        Column(Modifier.padding(24.dp),horizontalAlignment=Alignment.CenterHorizontally){
            LiveAccountContent(picker,context,avatarState,busyState,confirmRemoveState)
            Text(MemberSession.displayName,modifier=Modifier.padding(top=18.dp),fontSize=24.sp,fontWeight=FontWeight.SemiBold,textAlign=TextAlign.Center)
            Card(modifier=Modifier.padding(top=14.dp),border=BorderStroke(1.dp,AccountBlue.copy(.12f)),colors=CardDefaults.cardColors(containerColor=AccountBlue.copy(.06f))){Text(accountStatusText(),modifier=Modifier.padding(horizontal=12.dp,vertical=9.dp),color=AccountBlue,fontWeight=FontWeight.SemiBold)}
        }
    }
    // The indicator follows the shared busy flag, so it shows for any running action, not only
    // photo loads.
    if(busy){Spacer(Modifier.height(12.dp));ValvavioLoading(Modifier.fillMaxWidth())}
    if(notice.isNotBlank())Text(notice,color=AccountBlue)

    Spacer(Modifier.height(22.dp));SocialIdentity();Spacer(Modifier.height(24.dp))
    Text("Account security",fontSize=22.sp);Spacer(Modifier.height(12.dp))
    AccountSecuritySettings()
    Spacer(Modifier.height(12.dp))
    OutlinedCard(Modifier.fillMaxWidth()){Text("Critical account notices only. No marketing or advertising.",color=Color.Gray)}
    Spacer(Modifier.height(18.dp))
    listOf("Privacy policy" to "/privacy","Terms of membership" to "/terms").forEach{(label,path)->OutlinedButton({context.startActivity(Intent(Intent.ACTION_VIEW,"https://members.example$path".toUri()))},Modifier.fillMaxWidth()){Text(label)}}
    // Disabled while busy; task would also ignore the request.
    Spacer(Modifier.height(14.dp));OutlinedButton({confirmLogout=true},Modifier.fillMaxWidth(),enabled=!busy){Text("Log out")}
    Spacer(Modifier.height(20.dp));Text("LUMENA · Version 1.1.0",color=Muted,fontSize=11.sp)

    // The dialog closes before the action starts; if another task is running, task ignores the
    // request.
    if(confirmRemove)AlertDialog({confirmRemove=false},confirmButton={Button({confirmRemove=false;task(scope,{busy},{busy=it},{notice},{notice=it}){removeAvatar(avatarState,noticeState)}}){Text("Remove photo")}},dismissButton={TextButton({confirmRemove=false}){Text("Cancel")}},title={Text("Remove profile photo")})
    if(confirmLogout)AlertDialog({confirmLogout=false},confirmButton={Button({confirmLogout=false;task(scope,{busy},{busy=it},{notice},{notice=it}){logoutAccount(context,avatarState)}}){Text("Log out")}},dismissButton={TextButton({confirmLogout=false}){Text("Cancel")}},title={Text("Log out of account")},text={Text("You can log back in at any time with your membership email and password.")})
}

// Fetches the member photo; a 404 means no photo, and bodies over 2 MB are rejected.
internal suspend fun loadAvatar(avatar:()->Bitmap?,set:(Bitmap?)->Unit){
    set(withContext(Dispatchers.IO){
        // The blocking execute() call is made on Dispatchers.IO inside withContext, and set
        // receives the result back on the caller's context.
        val response=ValvavioApi.client.newCall(ValvavioServices.request("/api/member/avatar").get().build()).execute()
        // use closes the response on every path. A failure code other than 404 throws through
        // check, and task shows its message. The body is read in chunks of at most 64 KiB and its
        // size is checked after each read, so an oversized body fails early: 30 full chunks total
        // 1,966,080 bytes and pass, while a 31st brings 2,031,616 and fails.
        response.use{if(it.code==404)null else{check(it.isSuccessful){"Unable to load profile photo."};val bytes=it.body?.source()?.let{source->Buffer().also{b->while(source.read(b,64*1024L)!=-1L)require(b.size<=2_000_000L){"Invalid avatar response."}}.readByteArray()};bytes?.let{BitmapFactory.decodeByteArray(it,0,it.size)}}}
    })
}

// Runs one action at a time; failures other than cancellation are shown as a notice.
private fun task(scope:CoroutineScope,busy:()->Boolean,setBusy:(Boolean)->Unit,notice:()->String,setNotice:(String)->Unit,block:suspend()->Unit){
    // busy is set before launch, so a second call in the same frame sees true and returns. The
    // notice is cleared so an old error vanishes when a new action starts. CancellationException
    // is rethrown so coroutine cancellation still propagates, and finally clears busy after
    // success, failure or cancellation. An exception without a message shows the fallback text.
    if(busy())return;setBusy(true);setNotice("");scope.launch{try{block()}catch(e:CancellationException){throw e}catch(e:Exception){setNotice(e.message?:"Operation failed.")}finally{setBusy(false)}}
}

// The membership line under the member's name.
private fun accountStatusText()=if(MemberSession.authenticated)"Active membership" else "Session locked"

// Uploads a picked JPEG, PNG or WebP of at most 2 MB as the member photo, then shows it.
private suspend fun uploadAvatar(context:Context,uri:Uri,avatar:()->Bitmap?,set:(Bitmap?)->Unit,setNotice:(String)->Unit){
    val bytes=withContext(Dispatchers.IO){context.contentResolver.openInputStream(uri)?.use{it.readBytes()}}?:error("Unable to read the selected photo.")
    require(bytes.size<=2_000_000){"Profile photos must be 2 MB or smaller."}
    val type=context.contentResolver.getType(uri)?:"image/jpeg"
    val body=MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("avatar","avatar",bytes.toRequestBody(type.toMediaType())).build()
    ValvavioServices.execute(ValvavioServices.request("/api/member/avatar").post(body).build(),transfer=true)
    set(BitmapFactory.decodeByteArray(bytes,0,bytes.size)?:avatar());setNotice("Profile photo updated.")
}
