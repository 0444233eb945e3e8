/*
 * Holds ready-made composable lambdas, each built once when the object initializes and then read
 * wherever it is composed. The title texts share one style: bold, onSurface color, titleMedium,
 * one line and cut with an ellipsis. The action icons use the primary color, except the back
 * arrow. The last lambda calls MainShellScreen with a hard-coded user, stub repositories and empty
 * callbacks. There is no shared state apart from these properties, and because they are var, code
 * in the same module can replace any of them.
 */
package com.mz.game.feature.main

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.mz.game.data.local.dao.UserDao
import com.mz.game.data.local.entity.UserEntity
import com.mz.game.data.repository.AuthRepository
import com.mz.game.data.repository.SoftwareRepository
import com.mz.game.feature.home.HomeTabState

object ComposableSingletonsMainShellScreenKt {
  
  /**
   * maxLines = 1 with TextOverflow.Ellipsis keeps a long label on one line ending in "…" instead
   * of wrapping. lambda_3, lambda_7 and lambda_12 repeat this exact style, so a style change must
   * be made in all four.
   */
  internal var lambda_1: @Composable () -> Unit = {
      Text(
        "我的",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium
      )
    }
  
  /**
   * The BoxScope receiver means this lambda can only be invoked from inside a Box-style content
   * slot. contentDescription is the label accessibility services announce for the icon.
   */
  internal var lambda_2: @Composable BoxScope.() -> Unit = {
      Icon(
        imageVector = Icons.Filled.Notifications,
        contentDescription = "消息",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  /**
   * Same title style as lambda_1, with different text.
   */
  internal var lambda_3: @Composable () -> Unit = {
      Text(
        "萌宅社区",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium
      )
    }
  
  /**
   * Icons.Default refers to the same set as Icons.Filled, so this is the filled search glyph.
   */
  internal var lambda_4: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Search,
        contentDescription = "搜索",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  /**
   * lambda_8 holds an identical download icon, and lambda_9 duplicates lambda_6. They are separate
   * instances, so changing one leaves its twin unchanged.
   */
  internal var lambda_5: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Download,
        contentDescription = "下载管理",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  internal var lambda_6: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.FavoriteBorder,
        contentDescription = "收藏",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  internal var lambda_7: @Composable () -> Unit = {
      Text(
        "推荐",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium
      )
    }
  
  internal var lambda_8: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Default.Download,
        contentDescription = "下载管理",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  internal var lambda_9: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Outlined.FavoriteBorder,
        contentDescription = "收藏",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  /**
   * No tint is passed, so Icon falls back to its default content color rather than the primary
   * color used by the other icons here.
   */
  internal var lambda_10: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = "返回"
      )
    }
  
  /**
   * A primary-tinted person icon whose accessibility label refers to the user's own posts.
   */
  internal var lambda_11: @Composable () -> Unit = {
      Icon(
        imageVector = Icons.Filled.Person,
        contentDescription = "我的帖子",
        tint = MaterialTheme.colorScheme.primary
      )
    }
  
  internal var lambda_12: @Composable () -> Unit = {
      Text(
        "漫画",
        color = MaterialTheme.colorScheme.onSurface,
        fontWeight = FontWeight.Bold,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.titleMedium
      )
    }
  
  // Preview of the main shell with a fake logged-in user and a no-op DAO
  internal var lambda_13: @Composable () -> Unit = {
      MainShellScreen(
        user = UserEntity(
          id = "preview",
          username = "devuser",
          email = "dev@preview.example",
          avatarUrl = "",
          isLoggedIn = true
        ),
        authRepository = AuthRepository(),
        userDao = object : UserDao {
          // The input is discarded, so nothing the screen saves through this DAO is kept or
          // readable afterwards.
          override suspend fun insertUser(user: UserEntity,) {
            // no-op
          }
          // Both lookups always return null. The screen gets its user only from the user argument
          // above, never from this DAO.
          override suspend fun getLoggedInUser(): UserEntity? = null
          override suspend fun getLastUser(): UserEntity? = null
          // markAllLoggedOut and deleteAllUsers do nothing, so logout or clear actions in the
          // screen leave no trace.
          override suspend fun markAllLoggedOut() {
            // no-op
          }
          override suspend fun deleteAllUsers() {
            // no-op
          }
        },
        softwareRepository = SoftwareRepository(),
        homeState = HomeTabState(),
        onUserSelected = {
        },
        onSearchQueryChange = {
        },
        onRefreshHome = {
        }
      )
    }
}
