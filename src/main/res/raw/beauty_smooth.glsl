#extension GL_OES_EGL_image_external : require
// Smooth: an edge-preserving blur of the camera image, blended in by uSmoothness.
precision mediump float;
varying vec2 vTexCoord;
uniform samplerExternalOES uCamTex;
uniform vec2 uTexelSize;
uniform float uSmoothness;

void main() {
    vec3 center = texture2D(uCamTex, vTexCoord).rgb;
    vec3 sum = vec3(0.0);
    float total = 0.0;
    for (int x = -2; x <= 2; x++) {
        for (int y = -2; y <= 2; y++) {
            vec3 color = texture2D(uCamTex, vTexCoord + vec2(x, y) * uTexelSize).rgb;
            // Colours far from the centre's weigh little, so edges stay sharp.
            float weight = exp(-40.0 * dot(color - center, color - center));
            sum += color * weight;
            total += weight;
        }
    }
    gl_FragColor = vec4(mix(center, sum / total, uSmoothness), 1.0);
}
