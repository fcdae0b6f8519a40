package activity;

import androidx.appcompat.app.AppCompatActivity;

/** Root of the app's activities. */
public abstract class BaseActivity2 extends AppCompatActivity {
}
