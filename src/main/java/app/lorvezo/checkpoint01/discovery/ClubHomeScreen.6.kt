package app.lorvezo.checkpoint01.discovery

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.lorvezo.checkpoint01.login.Label
import app.lorvezo.checkpoint01.login.LoginColors
import app.lorvezo.checkpoint01.login.loginTypography

@Composable
private fun EditorialNewsCard(
    card: Map<String, Any?>,
    compact: Boolean,
    modifier: Modifier = Modifier,
    onOpenUrl: (String) -> Unit
) {
    val type=loginTypography()
    // Fields that are not strings count as absent, like missing keys.
    val title=((card["title"] as? String) ?: "").trim()
    // A blank or missing title makes the card emit nothing at all, not even an empty frame.
    if(title.isBlank()) return
    val source=((card["source"] as? String) ?: "").trim()
    val date=((card["published_at"] as? String) ?: "").trim()
    // Only plain https links without user info or whitespace are opened.
    val target=((card["url"] as? String) ?: "").trim().takeIf{
        it.startsWith("https://") && !it.contains('@') && it.none{c->c.isWhitespace()}
    }
    val shape=RoundedCornerShape(14.dp)
    // Only a card whose link passed the check gets a click handler. Placed after clip and border
    // but before padding, so the whole rounded card, padding included, is the touch target.
    val clickModifier=if(target==null) Modifier else Modifier.clickable(role=Role.Button){onOpenUrl(target)}
    Row(modifier=modifier.clip(shape).background(Color(0xFF0C192D)).border(1.dp,LoginColors.steel.copy(alpha=.52f),shape).then(clickModifier).padding(9.dp),horizontalArrangement=Arrangement.Start,verticalAlignment=Alignment.Top){
        // The compact tile is narrower but taller (46×100 dp against 68×86 dp).
        Box(Modifier.size(if(compact)46.dp else 68.dp,if(compact)100.dp else 86.dp).clip(RoundedCornerShape(8.dp)).background(
            Brush.verticalGradient(listOf(Color(0xFF16396A),Color(0xFF08172E)))
        ),Alignment.Center){
            HomeSymbolIcon(HomeSymbol.NOTIZIE,Modifier.size(25.dp),LoginColors.gray)
        }
        Spacer(Modifier.width(8.dp))
        Column(
            modifier=Modifier.weight(1f),
            verticalArrangement=Arrangement.Top,
            horizontalAlignment=Alignment.Start
        ){
            if(source.isNotBlank()){
                BasicText(source,style=type.metadata.copy(fontSize=11.sp,lineHeight=14.sp))
                Spacer(Modifier.height(4.dp))
            }
            BasicText(
                title,
                modifier=Modifier.semantics{contentDescription=title},
                style=type.body.copy(fontSize=if(compact)12.sp else 14.sp,fontWeight=FontWeight.SemiBold,lineHeight=if(compact)16.sp else 19.sp),
                maxLines=if(compact)4 else 6,
                overflow=TextOverflow.Ellipsis
            )
            Spacer(Modifier.height(6.dp))
            if(date.isNotBlank()){
                BasicText(
                    date,
                    style=type.metadata.copy(fontSize=11.sp,lineHeight=14.sp),
                    maxLines=1,
                    overflow=TextOverflow.Ellipsis
                )
            }
            // The "Apri" hint appears under exactly the same condition as the click handler, so it
            // never shows on a card that cannot be opened.
            if(target!=null){
                Spacer(Modifier.height(4.dp))
                Label("Apri ↗",type.small.copy(color=LoginColors.white,fontSize=11.sp,fontWeight=FontWeight.SemiBold,lineHeight=14.sp))
            }
        }
    }
}
