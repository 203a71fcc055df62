#extension GL_OES_EGL_image_external : require
// Composite: colour and sharpening on the smooth pass, then LUT and temporal blend.
precision mediump float;
varying vec2 vTexCoord;
uniform samplerExternalOES uCamTex;
uniform sampler2D uSmoothTex, uPrevTex, uLutTex;
uniform vec2 uTexelSize;
uniform float uBrightness, uRedness, uWhiten, uVibrance, uTemp, uTint, uSharpen;
uniform float uTemporal, uLutIntensity, uUseLut, uHasPrev;

// 512x512 LUT: 8x8 tiles of 64x64 (red across, green down), one per blue level.
vec3 tile(float blue, vec2 inTile) {
    return texture2D(uLutTex, vec2(mod(blue, 8.0), floor(blue / 8.0)) / 8.0 + inTile).rgb;
}

vec3 lookup(vec3 color) {
    float blue = color.b * 63.0;
    vec2 inTile = (0.5 + color.rg * 63.0) / 512.0;
    return mix(tile(floor(blue), inTile), tile(ceil(blue), inTile), fract(blue));
}

void main() {
    vec3 camera = texture2D(uCamTex, vTexCoord).rgb;
    vec3 color = texture2D(uSmoothTex, vTexCoord).rgb * (1.0 + uBrightness);
    color.r += uRedness * 0.15;
    // Whiten: a screen blend of the image with itself.
    color = mix(color, 1.0 - (1.0 - color) * (1.0 - color), uWhiten);
    // Vibrance saturates dull colours more than vivid ones.
    vec3 gray = vec3(dot(color, vec3(0.299, 0.587, 0.114)));
    color = mix(gray, color, 1.0 + uVibrance * (1.0 - distance(color, gray)));
    color += vec3(uTemp, uTint, -uTemp) * 0.1;
    vec2 dx = vec2(uTexelSize.x, 0.0);
    vec2 dy = vec2(0.0, uTexelSize.y);
    vec3 around = texture2D(uCamTex, vTexCoord + dx).rgb + texture2D(uCamTex, vTexCoord - dx).rgb
        + texture2D(uCamTex, vTexCoord + dy).rgb + texture2D(uCamTex, vTexCoord - dy).rgb;
    color = clamp(color + (camera - around * 0.25) * uSharpen, 0.0, 1.0);
    color = mix(color, lookup(color), uLutIntensity * uUseLut);
    gl_FragColor = vec4(mix(color, texture2D(uPrevTex, vTexCoord).rgb, uTemporal * uHasPrev), 1.0);
}
