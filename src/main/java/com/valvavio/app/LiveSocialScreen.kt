/*
 * Compose screen for a members' journal with Explore, My Journal and About tabs, whose state lives
 * in remembered MutableState holders inside LiveSocialScreen. Each load, publish and delete
 * started from the screen goes through task, which raises a busy flag, clears the message, runs
 * the action in the screen's coroutine scope and shows any error text. The private refresh
 * function refills the post list for the current tab, and in Explore it also sets the author
 * profile and paging state. Changing the tab or the sign-in state resets every list and search
 * value and reloads. Opening a post swaps the whole screen for JournalDetail until it is
 * dismissed.
 */
package com.valvavio.app

import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.text.substringBefore
import kotlin.text.take
import kotlin.text.trim

/**
 * Accent colour for status messages, the profile count and the highlighted About lines.
 */
internal val SocialBlue = Color(0xFF245CFF)

/** Links and confirmations on a journal page, and its delete action. */
internal val SuccessGreen = Color(0xFF2E7D4F)
internal val DeleteRed = Color(0xFFC62828)

/**
 * The bitmap state is keyed on id and kind, so a new pair starts as null instead of showing the
 * previous image. The effect restarts on the same keys. Cancellation is rethrown so that leaving
 * the composition stops the load. Any other exception stores null, and nothing is drawn while the
 * value is null.
 */
@Composable
fun JournalImage(id: String, kind: String, modifier: Modifier) {
    val image = remember(id, kind) { mutableStateOf<Bitmap?>(null) }
    LaunchedEffect(id,kind){ image.value=try{JournalApi.image(id,kind)}catch(cancelled:CancellationException){throw cancelled}catch(error:Exception){null} }
    image.value?.let{Image(it.asImageBitmap(), "Member image", modifier, contentScale=ContentScale.Crop)}
}
@Composable
fun LiveSocialScreen() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val selected=remember{mutableStateOf("Explore")}; val posts=remember{mutableStateOf<List<JournalPost>>(emptyList())}
    // exploreOffset is the next Explore page index to request, and refresh sets it to 1 after
    // loading page 0. A null editingId means the button publishes a new page rather than saving an
    // existing one. An empty deletePostId means no delete dialog is shown.
    val busy=remember{mutableStateOf(false)}; val message=remember{mutableStateOf("")}; val search=remember{mutableStateOf("")}; val account=remember{mutableStateOf("")}; val profile=remember{mutableStateOf<JournalAuthor?>(null)}; val exploreOffset=remember{mutableIntStateOf(0)}; val exploreHasMore=remember{mutableStateOf(false)}; val captionText=remember{mutableStateOf("")}; val editingId=remember{mutableStateOf<String?>(null)}; val selectedImageUri=remember{mutableStateOf<Uri?>(null)}; val pickerOpen=remember{mutableStateOf(false)}; val deletePostId=remember{mutableStateOf("")}; val opened=remember{mutableStateOf("")}; val expanded=remember{mutableStateOf("")}; val removeImage=remember{mutableStateOf(false)}
    val detail=remember{mutableStateOf<String?>(null)}; val signedIn=MemberSession.authenticated
    // OpenDocument yields null when the user backs out, and then the previously chosen image and
    // pickerOpen are left as they were.
    val picker=rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()){uri->DocumentTransition.finish(); if(uri!=null){selectedImageUri.value=uri; pickerOpen.value=false}}
    // Keyed on tab and sign-in, so either change clears every list, search and paging value before
    // reloading. The load runs in the screen scope via task, so it is skipped if a task is already
    // running.
    LaunchedEffect(selected.value,signedIn){posts.value=emptyList();account.value="";search.value="";profile.value=null;exploreOffset.intValue=0;exploreHasMore.value=false;opened.value=""
        // About and signed-out My Journal load nothing and keep the empty list.
        if(selected.value=="Explore"||(selected.value=="My Journal"&&signedIn)) task(scope,busy,message){liveSocialScreenRefresh(selected,account,posts,profile,exploreOffset,exploreHasMore)}}
    // While a post id is set, only the detail view is composed and the early return skips the rest
    // of the screen. Its callback copies just the matching post with the new views total, so the
    // list count agrees when the user comes back.
    detail.value?.let{
        JournalDetail(it,{detail.value=null},{total->posts.value=posts.value.map{post->if(post.id==it)post.copy(views=total)else post}})
        return
    }

    SectionHeader("VALVAVIO / SOCIAL","Private Journal.","Read freely. Publish selectively.")
    // Chips are disabled while busy, so the tab cannot change under a running task.
    Row(horizontalArrangement=Arrangement.spacedBy(6.dp)){listOf("Explore","My Journal","About").forEach{item->FilterChip(selected=selected.value==item,onClick={selected.value=item;message.value=""},label={Text(item,fontSize=11.sp)},enabled=!busy.value)}}
    if(busy.value)ValvavioLoading(Modifier.fillMaxWidth())
    if(message.value.isNotBlank())Text(message.value,color=SocialBlue,fontSize=13.sp)
    Spacer(Modifier.height(12.dp))
    if(selected.value=="About"){
        Text("A little less make-believe.",fontSize=27.sp,fontFamily=FontFamily.Serif)
        Text("A little more real life.",color=SocialBlue,fontSize=27.sp,fontFamily=FontFamily.Serif,fontStyle=FontStyle.Italic)
        Spacer(Modifier.height(20.dp))
        Text("Some timelines sell a million-dollar lifestyle for free. Around here, the invitation alone comes with a five-figure annual commitment — so the stories might be a little harder to fake.",lineHeight=25.sp)
        Spacer(Modifier.height(16.dp))
        Text("Curious what life looks like on the other side of the velvet rope? Come along. Let's follow the lives, little luxuries, and everyday moments of people who can afford to live them.")
        Spacer(Modifier.height(16.dp))
        Text("Only approved VALVAVIO members can publish.",color=SocialBlue)
        Spacer(Modifier.height(24.dp))
        Box(Modifier.fillMaxWidth(),contentAlignment=Alignment.Center){JournalYacht()}
        return
    }
    if(selected.value=="My Journal"&&!signedIn){MemberLoginScreen();return}
    if(selected.value=="My Journal"){
        JournalPaper(Modifier.fillMaxWidth()){
            LiveSocialScreenColumnContent(picker,context,editingId,captionText,busy,selectedImageUri,removeImage,scope,message,selected,account,posts,profile,exploreOffset,exploreHasMore)
        }
    } else {
        OutlinedTextField(search.value,{search.value=it.take(254)},modifier=Modifier.fillMaxWidth(),enabled=!busy.value,label={Text("Member email")},placeholder={Text("name@members.example")},singleLine=true)
        Button({val email=search.value.trim().lowercase();if(email.endsWith("@members.example")&&email.substringBefore("@").isNotBlank())task(scope,busy,message){account.value=email;liveSocialScreenRefresh(selected,account,posts,profile,exploreOffset,exploreHasMore)}else message.value="Enter a valid VALVAVIO email."},modifier=Modifier.fillMaxWidth(),enabled=!busy.value&&search.value.isNotBlank()){Text("Continue")}
        if(account.value.isNotBlank()){
            TextButton({
                // Reloads Explore with a blank account after clearing the search and profile.
                task(scope,busy,message){
                    account.value=""
                    search.value=""
                    profile.value=null
                    liveSocialScreenRefresh(selected,account,posts,profile,exploreOffset,exploreHasMore)
                }
            },enabled=!busy.value){Text("Clear")}
            // The profile card appears only when the last Explore page returned a profile.
            profile.value?.let{author->JournalPaper(Modifier.fillMaxWidth()){Column(Modifier.padding(20.dp),horizontalAlignment=Alignment.CenterHorizontally){
                JournalImage(author.avatarId,"avatar",Modifier.size(84.dp).clip(CircleShape))
                Spacer(Modifier.height(12.dp))
                Text(author.name,fontSize=26.sp,fontFamily=FontFamily.Serif)
                VerifiedSender(author.email,author.badge)
                if(author.bio.isNotBlank()){Spacer(Modifier.height(12.dp));JournalBody(author.bio)}
                Spacer(Modifier.height(12.dp));Text("${author.total} published perspectives",color=SocialBlue,fontSize=11.sp)
            }}}
        }
    }
    TextButton({task(scope,busy,message){liveSocialScreenRefresh(selected,account,posts,profile,exploreOffset,exploreHasMore)}},enabled=!busy.value){Text("Refresh")}
    // The empty notice is hidden while loading, so it does not flash before results arrive.
    if(posts.value.isEmpty()&&!busy.value)Text("No pages to display.")
    // Shared by the Explore pager and the My Journal list: each post on its paper card with its
    // author, text and image. Edit and Delete only appear in My Journal.
    val renderPost:@Composable (JournalPost)->Unit={post->
        PostPaperItem(post,scope,selected,busy,account,search,profile,posts,exploreHasMore,exploreOffset,message,expanded,detail,editingId,captionText,selectedImageUri,removeImage,deletePostId)
    }
    // The pager restarts its state whenever the explored author changes.
    if(selected.value=="Explore"){key(account.value){JournalPager(posts.value,exploreHasMore.value,busy.value,{task(scope,busy,message){liveSocialScreenStartLoadMore(exploreHasMore,account,exploreOffset,posts)}},renderPost)}}
    else posts.value.forEach{renderPost(it)}
    if(deletePostId.value.isNotBlank()){
        // The id is copied and cleared before launching, so the dialog closes at once. The list
        // reloads only after JournalApi.delete succeeds, and a page being edited is no longer saved over.
        AlertDialog(onDismissRequest={deletePostId.value=""},confirmButton={Button({val current=deletePostId.value;deletePostId.value="";task(scope,busy,message){JournalApi.delete(current);if(editingId.value==current)editingId.value=null;liveSocialScreenRefresh(selected,account,posts,profile,exploreOffset,exploreHasMore)}}){Text("Delete")}},dismissButton={TextButton({deletePostId.value=""}){Text("Cancel")}},title={Text("What should happen to this page?")},text={Text("Keep it private or remove it permanently.")})
    }
    Spacer(Modifier.height(20.dp))
    Text("Each author is solely responsible for the content they publish on VALVAVIO Social.",color=Muted,fontSize=11.sp)
}

/**
 * Outside Explore, it replaces the list with JournalApi.posts(true) and leaves the profile and
 * paging state untouched. In Explore, it fetches page 0 for the current account and resets the
 * offset to 1, so later pager loads continue from the second page.
 */
internal suspend fun liveSocialScreenRefresh(selected: MutableState<String>, account: MutableState<String>, posts: MutableState<List<JournalPost>>, profile: MutableState<JournalAuthor?>, offset: MutableIntState, more: MutableState<Boolean>) {
    if (selected.value != "Explore") {
        posts.value = JournalApi.posts(true)
        return
    }
    val page = JournalApi.explore(account.value, 0)
    posts.value = page.posts
    profile.value = page.profile
    offset.intValue = 1
    more.value = page.more
}

/**
 * Only one action runs at a time. busy is set before launch, so a second click in the same frame
 * is ignored, and finally clears it on success, failure or cancellation. Cancellation is rethrown
 * without a message, and any other exception shows its message, falling back to a generic line
 * when the message is null.
 */
@JvmName("scopeTask")
internal fun CoroutineScope.task(busy: MutableState<Boolean>, message: MutableState<String>, action: suspend () -> Unit) = task(this, busy, message, action)

private fun task(scope: CoroutineScope, busy: MutableState<Boolean>, message: MutableState<String>, action: suspend () -> Unit) {
    if (busy.value) return
    busy.value = true
    message.value = ""
    scope.launch {
        try {
            action()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            message.value = error.message ?: "Unable to complete."
        } finally {
            busy.value = false
        }
    }
}

/**
 * Appends the next Explore page of the author's posts. Nothing is fetched once the last page
 * reported no more. distinctBy keeps the first copy of each id, so a post that shifts across pages
 * is shown once. After refresh the offset is 1, so the first load-more asks for page 1.
 */
internal suspend fun liveSocialScreenLoadMore(hasMore: MutableState<Boolean>, author: MutableState<String>, nextPage: MutableIntState, posts: MutableState<List<JournalPost>>) {
    if (!hasMore.value) return
    JournalApi.explore(author.value, nextPage.intValue).also { posts.value = (posts.value + it.posts).distinctBy { post -> post.id }; nextPage.intValue += 1; hasMore.value = it.more }
}
